/*
 * Serializable base for lambda objects whose toString output comes from Reflection.
 */
package app.collections

import java.io.Serializable

abstract class LambdaBase<out R>(private val arity: Int) : FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}

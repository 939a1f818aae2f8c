/*
 * Plain holder for a sentence and its translation, both package-private so classes in this package
 * can set them directly.
 */
package zoz.reciteword.network.pojo;

public class Sentence {
    String originSentence;          // 英文句子
    String explainSentence;         // 句子翻译

    public String getOriginSentence() {
        return originSentence;
    }

    public void setOriginSentence(String originSentence) {
        this.originSentence = originSentence;
    }

    public String getExplainSentence() {
        return explainSentence;
    }

    public void setExplainSentence(String explainSentence) {
        this.explainSentence = explainSentence;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes; a null field prints as null.
        return "Sentence{" +
                "originSentence='" + originSentence + '\'' +
                ", explainSentence='" + explainSentence + '\'' +
                '}';
    }
}

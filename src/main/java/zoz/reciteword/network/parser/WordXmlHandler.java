/*
 * Collects NewWord objects from an XML stream as a SAX handler. startElement clears the text
 * buffer and picks a state from the element name, characters appends text, and endElement writes
 * the trimmed text into the current word according to that state. Each closing item element
 * appends the current word to the list and starts a fresh one, so getItems returns the words in
 * document order once parsing ends.
 */
package zoz.reciteword.network.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import zoz.reciteword.model.NewWord;

public class WordXmlHandler extends DefaultHandler {

	private NewWord currentItem;

	/**
	 * These stay final with constant values so the switch in endElement can use them as case
	 * labels.
	 */
	final int wordState = 1;
	final int phoneticState = 2;
	final int transState = 3;

	// 初始状态为0
	int state = 0;

	// 字符串缓冲
	StringBuilder buffer = new StringBuilder();

	// 存放item的列表
	private ArrayList<NewWord> items = new ArrayList<>();

	public ArrayList<NewWord> getItems() {
		return items;
	}

	@Override
	public void startDocument() throws SAXException {
		// 在这里实例化一个对象，之后的数据都会set到这个对象里
		currentItem = new NewWord();
	}

	/**
	 *
	 * @param uri
	 *            命名空间的uri
	 * @param localName
	 *            不带命名空间前缀的元素名
	 * @param qName
	 *            带命名空间限定符的元素名
	 * @param attributes
	 * @throws SAXException
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// 清空StringBuilder对象的内容
		buffer.setLength(0);
		// Matching uses localName, which SAX leaves empty unless the parser processes namespaces.
		if (localName.equals("word")) {
			state = wordState;
		} else if (localName.equals("phonetic")) {
			state = phoneticState;
		} else if (localName.equals("trans")) {
			state = transState;
		} else {
			state = 0;
		}
	}

	/**
	 * 经过上面的回调方法后，字符数据将被存储到StringBuilder对象中。
	 * 此时，我们为题准备定义一个方法读取已经储存在StringBuilder对象中的文本内容
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// 去除字符串前后空格
		String textContent = buffer.toString().trim();

		// 根据当前的状态，我们将存入相应属性的值
		switch (state) {
		case wordState:
			currentItem.setKeyword(textContent);
			break;
		case phoneticState:
			// Non-empty phonetic text loses its first and last characters, so "[abc]" is stored as
			// "abc"; empty text is stored unchanged.
			if (textContent.equals("")) {
				currentItem.setPs(textContent);
			} else {
				currentItem.setPs(textContent.substring(1,
						textContent.length() - 1));
			}
			break;
		case transState:
			currentItem.setExplanation(textContent);
			break;
		}
		// 状态归零。
		state = 0;

		if (localName.equals("item")) {
			items.add(currentItem);
			currentItem = new NewWord();
		}
	}

	/**
	 * 首先实现ContentHandler接口中的characters方法。在characters方法会读取xml中的字符。
	 * 这里我们首先把全部的字符先添加到StringBuilder对象中
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {

	}
}

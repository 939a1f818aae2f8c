/*
 * Holds one quiz's settings: a book name and nine int values. It travels between Android
 * components as a Parcel. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, because a Parcel carries values by position, not by name. clone returns a
 * field-by-field copy.
 */
package zoz.reciteword.frame.quiz.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QuizInfo implements Parcelable, Cloneable {
	private String bookName;

	private int unit;

	private int list;

	private int filter;

	private int mode;

	private int capacity;

	private int chooseMode;

	private int start;

	private int onceCount;

	private int twiceCount;

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only a string and ints, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bookName);
		dest.writeInt(unit);
		dest.writeInt(list);
		dest.writeInt(filter);
		dest.writeInt(mode);
		dest.writeInt(capacity);
		dest.writeInt(chooseMode);
		dest.writeInt(start);
		dest.writeInt(onceCount);
		dest.writeInt(twiceCount);
	}

	/**
	 * Parcelable requires this static field; the platform calls it to rebuild a QuizInfo from a
	 * parcel or to make an array of them.
	 */
	public static final Creator<QuizInfo> CREATOR = new Creator<QuizInfo>() {
		@Override
		public QuizInfo createFromParcel(Parcel in) {
			return new QuizInfo(in);
		}

		@Override
		public QuizInfo[] newArray(int size) {
			return new QuizInfo[size];
		}
	};

	/**
	 * Reads the values back in exactly the order writeToParcel wrote them.
	 */
	protected QuizInfo(Parcel in) {
		bookName = in.readString();
		unit = in.readInt();
		list = in.readInt();
		filter = in.readInt();
		mode = in.readInt();
		capacity = in.readInt();
		chooseMode = in.readInt();
		start = in.readInt();
		onceCount = in.readInt();
		twiceCount = in.readInt();
	}

	public QuizInfo() {
		super();
	}

	@Override
	public QuizInfo clone() throws CloneNotSupportedException {
		return (QuizInfo) super.clone();
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getList() {
		return list;
	}

	public void setList(int list) {
		this.list = list;
	}

	public int getFilter() {
		return filter;
	}

	public void setFilter(int filter) {
		this.filter = filter;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getChooseMode() {
		return chooseMode;
	}

	public void setChooseMode(int chooseMode) {
		this.chooseMode = chooseMode;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getOnceCount() {
		return onceCount;
	}

	public void setOnceCount(int onceCount) {
		this.onceCount = onceCount;
	}

	public int getTwiceCount() {
		return twiceCount;
	}

	public void setTwiceCount(int twiceCount) {
		this.twiceCount = twiceCount;
	}
}

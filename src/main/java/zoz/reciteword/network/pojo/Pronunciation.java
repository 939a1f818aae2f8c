/*
 * Holds the BrE and AmE pronunciation texts read by BingWord2.getPs, plus AmEmp3 and BrEmp3
 * values. Gson fills fields by their exact names, so renaming one changes which JSON key sets it.
 */
package zoz.reciteword.network.pojo;

/**
 * 必应词典 发音pojo
 */
public class Pronunciation {

	private String AmE;
	private String AmEmp3;
	private String BrE;
	private String BrEmp3;

	public String getAmE() {
		return this.AmE;
	}

	public void setAmE(String value) {
		this.AmE = value;
	}

	public String getAmEmp3() {
		return this.AmEmp3;
	}

	public void setAmEmp3(String value) {
		this.AmEmp3 = value;
	}

	public String getBrE() {
		return this.BrE;
	}

	public void setBrE(String value) {
		this.BrE = value;
	}

	public String getBrEmp3() {
		return this.BrEmp3;
	}

	public void setBrEmp3(String value) {
		this.BrEmp3 = value;
	}

}

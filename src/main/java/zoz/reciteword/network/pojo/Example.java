package zoz.reciteword.network.pojo;

/**
 * One example sentence of the online dictionary, English and Chinese (JSON keys eng, chn).
 */
public class Example {
    private String eng;
    private String chn;

    public String getEng() {
        return eng;
    }

    public String getChn() {
        return chn;
    }
}

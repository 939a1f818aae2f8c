package zoz.reciteword.network.pojo;

/**
 * One definition of the online dictionary: part of speech and meaning (JSON keys pos, def).
 */
public class Explanation {
    private String pos;
    private String def;

    public String getPos() {
        return pos;
    }

    public String getDef() {
        return def;
    }
}

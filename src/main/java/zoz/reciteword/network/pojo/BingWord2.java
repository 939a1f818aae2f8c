/*
 * Holds a word's definitions, examples and pronunciation as filled in by Gson, and derives two
 * display strings from them; each string is built on its first call and then cached in ps or
 * explain.
 */
package zoz.reciteword.network.pojo;

import java.util.List;

/**
 * Gson类
 *
 */

public class BingWord2 {

    private String word;
    private Pronunciation pronunciation;
    private List<Explanation> defs; // 必应解释
    private List<Example> sams;     // 必应词典例句
    // 为了显示
    private String ps;              // 显示音标
    private String explain;         // 显示解释与例句

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public Pronunciation getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(Pronunciation pronunciation) {
        this.pronunciation = pronunciation;
    }

    public List<Explanation> getDefs() {
        return this.defs;
    }

    public void setDefs(List<Explanation> defs) {
        this.defs = defs;
    }

    public List<Example> getSams() {
        return this.sams;
    }

    public void setSams(List<Example> sams) {
        this.sams = sams;
    }

    /**
     * Builds "[Br] x [Am] y" from the pronunciation, or an empty string when there is none; once
     * cached, later pronunciation changes no longer show.
     */
    public String getPs() {
        if (ps == null) {
            if (this.pronunciation != null) {
                ps = "[Br] " + this.pronunciation.getBrE() + " [Am] " + this.pronunciation.getAmE();
            } else {
                ps = "";
            }
        }
        return ps;
    }

    /**
     * Puts each definition on its own line as pos then def, adds a blank gap, then appends only
     * the first two examples as a getEng line and a getChn line; trim drops the trailing newlines.
     * With two defs and five examples the result has two definition lines, the gap, then four
     * example lines.
     */
    public String getExplanationAndSample() {
        if (explain == null) {
            StringBuilder builder = new StringBuilder();
            if (this.defs != null) {
                for (Explanation exp : this.defs) {
                    builder.append(exp.getPos()).append(" ")
                            .append(exp.getDef()).append("\n");
                }
                builder.append("\n\n");
            }

            if (this.sams != null) {
                int count = 0;
                for (Example example : this.sams) {
                    if (count < 2) {
                        builder.append(example.getEng()).append("\n")
                                .append(example.getChn()).append("\n");
                        count += 1;
                    }
                }
            }
            explain = builder.toString().trim();
        }
        return explain;
    }
}

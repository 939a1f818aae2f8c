/*
 * Serializable record for one word entry: keyword, explanation, ps, sentence, note, study counters
 * such as familiar, viewCount and frequency, and the long fields addTime, addReviewTime and
 * lastViewTime. Most fields share a name with a column of the word tables BookDbHelper builds.
 * Besides getters and setters, it formats ps for display, flips familiar, and prints each field in
 * toString.
 */
package zoz.reciteword.model;

import java.io.Serializable;

import zoz.reciteword.util.StringUtils;

public class NewWord implements Serializable {
    private int id;
    private String keyword;
    private String explanation;
    private String ps;
    private String sentence;
    private String note;// 备注
    /**
     * Numeric fields other than id and clicked start at -1, so a value that was never filled in
     * stays apart from a real 0.
     */
    private int order = -1;
    private int familiar = -1;
    private int viewCount = -1;
    private long addTime = -1;
    private long addReviewTime = -1;
    private long lastViewTime = -1;
    private int accountId = -1;
    private int frequency = -1;
    /**
     * clicked starts at 0, like id, not at -1.
     */
    private int clicked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getPs() {
        return ps;
    }

    public String getBracketedPs() {
        // Wraps ps in slashes, so abc becomes /abc/. When StringUtils.isEmpty accepts ps, the
        // result is an empty string, never a bare pair of slashes.
        if (StringUtils.isEmpty(ps)) {
            return "";
        }
        return "/" + ps + "/";
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public String getSentence() {
        return sentence;
    }


    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getFamiliar() {
        return familiar;
    }

    public void setFamiliar(int familiar) {
        this.familiar = familiar;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getAddReviewTime() {
        return addReviewTime;
    }

    public void setAddReviewTime(long addReviewTime) {
        this.addReviewTime = addReviewTime;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getClicked() {
        return clicked;
    }

    public void setClicked(int clicked) {
        this.clicked = clicked;
    }

    public void toggleFamiliar() {
        // Any value other than 0 becomes 0, so both an unset -1 and a 1 toggle to 0, and only 0
        // toggles to 1. Two toggles from -1 end at 1, not -1.
        if (familiar == 0) {
            familiar = 1;
        } else {
            familiar = 0;
        }
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String toString() {
        // Lists all fifteen fields in declaration order.
        return "NewWord{" +
                "id=" + id +
                ", keyword='" + keyword + '\'' +
                ", explanation='" + explanation + '\'' +
                ", ps='" + ps + '\'' +
                ", sentence='" + sentence + '\'' +
                ", note='" + note + '\'' +
                ", order=" + order +
                ", familiar=" + familiar +
                ", viewCount=" + viewCount +
                ", addTime=" + addTime +
                ", addReviewTime=" + addReviewTime +
                ", lastViewTime=" + lastViewTime +
                ", accountId=" + accountId +
                ", frequency=" + frequency +
                ", clicked=" + clicked +
                '}';
    }
}

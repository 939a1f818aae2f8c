package zoz.reciteword.network.pojo;

/**
 * The day's sentence, with its note, audio URL and date as kept in the DailySentence table.
 */
public class DailySentence extends Sentence {
    private String note;
    private String sound;
    private String date;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

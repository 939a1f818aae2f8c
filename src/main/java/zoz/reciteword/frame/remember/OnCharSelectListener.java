package zoz.reciteword.frame.remember;

public interface OnCharSelectListener {
    void onCharSelected(int position);
    void onCharDeleted(int position);
    void onCharInserted(int position);
    void onCharCleared(int position);
}

/*
 * Drives a spelling drill for one word in two modes at once. In the cloze mode a few letters are
 * shown as underscores for the learner to fill, and in the full mode the whole word is typed.
 * typeIn and delete update both modes, and each change ends in calcSpan, which rebuilds the two
 * Editable fields with colour spans for pending or wrong letters. When a cloze answer is complete
 * but wrong, the blank list shrinks to the wrong positions so that later letters retype only
 * those.
 */
package zoz.reciteword.data;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class WordInfo {
    /**
     * Index into positions of the blank that the next typed letter fills.
     */
    int currentPosition;
    public Editable editable;
    public Editable editableInput;
    /**
     * Indices of wrong letters in a full-length input. Every calcSpan call rebuilds this list, and
     * typeIn overwrites its first entry.
     */
    List<Integer> fillAllErrorPositions;
    public StringBuilder inputBuilder;
    String keyword;
    char[] originChars;
    /**
     * Sorted indices of the blanked letters; reCalcPosition can shrink this array.
     */
    int[] positions;
    /**
     * The word as shown in cloze mode, with '_' at each unfilled blank.
     */
    char[] randomChars;

    /**
     * The keyword must not be empty, because Random.nextInt(0) throws IllegalArgumentException.
     * Words shorter than six draw two positions and longer words draw three. Duplicates collapse
     * in the set, so a word gets one to three blanks.
     */
    public WordInfo(String keyword) {
        this.keyword = keyword;
        int wordLength = keyword.length();
        this.originChars = keyword.toCharArray();
        this.randomChars = this.originChars.clone();
        this.inputBuilder = new StringBuilder();
        this.editable = new Editable.Factory().newEditable("");
        this.editableInput = new Editable.Factory().newEditable("");
        this.fillAllErrorPositions = new ArrayList<>();
        Random random = new Random();
        if (wordLength < 6) {
            int pos1 = getRandomNoneEmptyPosition(random, wordLength);
            int pos2 = getRandomNoneEmptyPosition(random, wordLength);
            Set<Integer> positionSet = new HashSet<>(3);
            positionSet.add(pos1);
            positionSet.add(pos2);
            this.positions = new int[positionSet.size()];
            int i = 0;
            for (Integer integer : positionSet) {
                this.positions[i] = integer;
                this.randomChars[integer] = '_';
                i++;
            }
            // HashSet order is unspecified, so sorting makes the blanks fill from left to right.
            Arrays.sort(this.positions);
        } else {
            int pos1 = getRandomNoneEmptyPosition(random, wordLength);
            int pos2 = getRandomNoneEmptyPosition(random, wordLength);
            int pos3 = getRandomNoneEmptyPosition(random, wordLength);
            Set<Integer> positionSet = new HashSet<>(3);
            positionSet.add(pos1);
            positionSet.add(pos2);
            positionSet.add(pos3);
            this.positions = new int[positionSet.size()];
            int i = 0;
            for (Integer integer : positionSet) {
                this.positions[i] = integer;
                this.randomChars[integer] = '_';
                i++;
            }
            Arrays.sort(this.positions);
        }
        calcSpan();
    }

    private int getFirstNoneEmptyPosition() {
        for (int i = 0; i < this.keyword.length(); i++) {
            if (this.keyword.charAt(i) != ' ') {
                return i;
            }
        }
        return 0;
    }

    /**
     * A space is never blanked: a pick that lands on a space falls back to the first non-space
     * index, which makes duplicate picks more likely.
     */
    private int getRandomNoneEmptyPosition(Random random, int wordLength) {
        int pos = random.nextInt(wordLength);
        if (this.keyword.charAt(pos) == ' ') {
            return getFirstNoneEmptyPosition();
        }
        return pos;
    }

    public void typeIn(char c) {
        if (this.inputBuilder.length() < this.keyword.length()) {
            this.inputBuilder.append(c);
        } else if (!this.fillAllErrorPositions.isEmpty()) {
            // Once the input is as long as the word, a new letter replaces the first wrong letter
            // instead of lengthening the input.
            this.inputBuilder.replace(this.fillAllErrorPositions.get(0), this.fillAllErrorPositions.get(0) + 1, String.valueOf(c));
        }
        // The cursor never moves past the last blank, so after reaching it each further letter
        // overwrites that blank until calcSpan resets the positions.
        if (this.currentPosition < this.positions.length) {
            this.randomChars[this.positions[this.currentPosition]] = c;
            this.currentPosition++;
            if (this.currentPosition == this.positions.length) {
                this.currentPosition = this.positions.length - 1;
            }
        }
        calcSpan();
    }

    public void delete() {
        if (this.inputBuilder.length() > 0) {
            StringBuilder sb = this.inputBuilder;
            sb.deleteCharAt(sb.length() - 1);
        }
        // Take blanks at 1 and 3, filled correctly, with the cursor on the last one. The first
        // delete clears index 3 in place. The next delete finds '_' there, steps back and clears
        // index 1.
        if (this.currentPosition != this.positions.length - 1 || this.randomChars[this.positions[this.currentPosition]] == '_') {
            if (this.currentPosition > 0) {
                this.currentPosition--;
                this.randomChars[this.positions[this.currentPosition]] = '_';
            }
        } else {
            this.randomChars[this.positions[this.currentPosition]] = '_';
        }
        calcSpan();
    }

    /**
     * Colours are drawn only while the answer is wrong.
     */
    private void calcSpan() {
        this.editable.clear();
        Spannable cross = new SpannableString(String.valueOf(this.randomChars));
        if (!isCrossCorrect()) {
            boolean hasMutatedKeyword = false;
            if (isCrossDone()) {
                // Make wrongly typed spaces visible
                for (int pos : this.positions) {
                    if (this.randomChars[pos] != this.originChars[pos] && this.randomChars[pos] == ' ') {
                        // This writes into randomChars itself, so the placeholder stays until that
                        // blank is typed again.
                        this.randomChars[pos] = '\u2729';
                    }
                }
                cross = new SpannableString(String.valueOf(this.randomChars));
                for (int pos : this.positions) {
                    if (this.randomChars[pos] != this.originChars[pos]) {
                        cross.setSpan(new ForegroundColorSpan(-52480), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hasMutatedKeyword = true;
                    }
                }
                if (hasMutatedKeyword) {
                    // Wrong letters stay on screen and only the positions and cursor change, so
                    // the next letters overwrite the first wrong blank.
                    reCalcPosition();
                }
            } else {
                for (int pos : this.positions) {
                    cross.setSpan(new ForegroundColorSpan(-14181652), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        this.editable.append(cross);
        this.editableInput.clear();
        // Cleared on every call so that the list matches the latest input.
        this.fillAllErrorPositions.clear();
        Spannable fillAll = new SpannableString(this.inputBuilder.toString());
        if (!isFillAllCorrect()) {
            // A full-length input marks and records each mismatching index for typeIn; a shorter
            // input gets the pending colour across all of it.
            if (isFillAllDone()) {
                int idx = 0;
                for (char wordChar : this.keyword.toCharArray()) {
                    if (this.inputBuilder.charAt(idx) != wordChar) {
                        this.fillAllErrorPositions.add(idx);
                        fillAll.setSpan(new ForegroundColorSpan(-52480), idx, idx + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    idx++;
                }
            } else {
                fillAll.setSpan(new ForegroundColorSpan(-14181652), 0, this.inputBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        this.editableInput.append(fillAll);
    }

    /**
     * Re-blanks only the positions still tracked, so letters that reCalcPosition already found
     * correct stay filled.
     */
    public void reset() {
        this.currentPosition = 0;
        this.inputBuilder.delete(0, this.inputBuilder.length());
        for (int pos : this.positions) {
            this.randomChars[pos] = '_';
        }
        calcSpan();
    }

    public boolean isFillAllCorrect() {
        return this.inputBuilder.toString().equals(this.keyword);
    }

    public boolean isCrossCorrect() {
        return String.valueOf(this.randomChars).equals(this.keyword);
    }

    private boolean isCrossDone() {
        for (int i : this.positions) {
            if (this.randomChars[i] == '_') {
                return false;
            }
        }
        return true;
    }

    private boolean isFillAllDone() {
        return this.inputBuilder.length() == this.keyword.length();
    }

    // Keeps only the positions that are still wrong
    private void reCalcPosition() {
        List<Integer> newPositions = new ArrayList<>();
        for (int pos : this.positions) {
            if (this.randomChars[pos] != this.originChars[pos]) {
                newPositions.add(pos);
            }
        }
        this.positions = new int[newPositions.size()];
        int i = 0;
        for (Integer newPos : newPositions) {
            this.positions[i] = newPos;
            i++;
        }
        this.currentPosition = 0;
    }
}

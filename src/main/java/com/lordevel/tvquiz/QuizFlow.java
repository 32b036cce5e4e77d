/*
 * Tracks one four-option question: submit checks an answer through AnswerPolicy, disables each
 * wrong choice and reports whether to keep or swap the question, while move steps the selection
 * past disabled options through KeyRouter. reset clears everything except the strict flag.
 */
package com.lordevel.tvquiz;

/** 单题状态机：移动键只改变选中项，作答须经 submit。*/
public final class QuizFlow {
    public static final int IGNORE = 0, KEEP = 1, SWAP = 2, CORRECT = 3;
    private int wrongAttempts, selected;
    private boolean strict, answered;
    private final boolean[] disabled = new boolean[4];

    public void reset() { wrongAttempts = 0; selected = 0; answered = false; for (int i = 0; i < 4; i++) disabled[i] = false; }

    /**
     * Ignored after a correct answer, for an index outside 0 to 3, or for an option already
     * disabled.
     */
    public int submit(int index, int answerIndex) {
        if (answered || index < 0 || index > 3 || disabled[index]) return IGNORE;
        selected = index;
        boolean correct = AnswerPolicy.isCorrect(index, answerIndex);
        if (correct) { answered = true; return CORRECT; }
        wrongAttempts++;
        disabled[index] = true;
        selectEnabled();
        return AnswerPolicy.shouldSwap(wrongAttempts, wrongLimit()) ? SWAP : KEEP;
    }

    public void setStrict(boolean v) { strict = v; }
    /**
     * Strict mode asks for a swap after the first wrong answer.
     */
    public int wrongLimit() { return strict ? 1 : AnswerPolicy.WRONG_LIMIT; }
    public int move(int direction) { selected = KeyRouter.move(selected, direction, disabled); return selected; }

    /**
     * Moves the selection to the lowest-index enabled option; if all four are disabled, the
     * selection is left as it is.
     */
    private void selectEnabled() {
        if (!disabled[selected]) return;
        for (int i = 0; i < 4; i++) if (!disabled[i]) { selected = i; return; }
    }

    public int selected() { return selected; }
    public int wrongAttempts() { return wrongAttempts; }
    public boolean isAnswered() { return answered; }
    public boolean isDisabled(int index) { return index >= 0 && index < 4 && disabled[index]; }
    /**
     * Returns a new array each time, so changes made by the caller do not touch this state.
     */
    public boolean[] disabledCopy() { return new boolean[] { disabled[0], disabled[1], disabled[2], disabled[3] }; }
}

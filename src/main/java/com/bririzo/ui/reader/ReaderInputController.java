package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.PointF;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;

import com.bririzo.core.edit.KeyboardInputListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderInputController {
    /**
     * Keyboard type enumeration
     */
    public enum KeyboardType {
        /**
         * Sogou Keyboard Type
         */
        KEYBOARD_SOGOU,
        /**
         * Google Keyboard Type
         */
        KEYBOARD_GOOGLE_IME,
        /**
         * Samsung HoneyBoard Keyboard Type
         */
        KEYBOARD_SAMSUNG_HONEY_BOARD,
        /**
         * Swype Keyboard Type
         */
        KEYBOARD_SWYPE,
        /**
         * Xunfei Keyboard Type
         */
        KEYBOARD_XUNFEI,
        /**
         * Android Latin Keyboard Type
         */
        KEYBOARD_ANDROIDLATIN,
        /**
         * Grammarly Keyboard Type
         */
        KEYBOARD_GRAMMARLY,
        /**
         * Fleksy Keyboard Type
         */
        KEYBOARD_FLEKSY,
        /**
         * AnySoft Keyboard Type
         */
        KEYBOARD_ANYSOFT,
        /**
         * TouchPal Keyboard Type
         */
        KEYBOARD_TOUCHPAL,
        /**
         * Nur Keyboard Type
         */
        KEYBOARD_NUR,
        /**
         * KK Keyboard Type
         */
        KEYBOARD_KK,
        /**
         * JianDuo Keyboard Type
         */
        KEYBOARD_JIANMEN,
        /**
         * Ziipin Keyboard Type
         */
        KEYBOARD_ZIIPIN,
        /**
         * Cantonese Keyboard Type
         */
        KEYBOARD_CANTONESE,
        /**
         * XiaoYi Keyboard Type
         */
        KEYBOARD_XIAOYI,
        /**
         * BAIDU Keyboard Type
         */
        KEYBOARD_BAIDU,
        /**
         * BAIDU Keyboard Type, special for Huawei devices
         */
        KEYBOARD_BAIDU_HUAWEI,

        /**
         * Baizi Fanzhong Keyboard Type
         */
        KEYBOARD_BAIZI_FANZHONG,

        /**
         * Chrooma Keyboard Type
         */
        KEYBOARD_CHROOMA,

        /**
         * Laban Keyboard Type
         */
        KEYBOARD_LABAN,
        /**
         * Other Keyboard Type
         */
        KEYBOARD_OTHERS

    }

    // Time of the last accepted delete key input
    private static long lastFocusTime = 0;

    // Bottom offset for scrolling
    public static float bottomOffset = 0;

    // Reader view instance
    private ReaderView readerView;

    // Current page view instance
    private CPDFPageView pageView = null;

    // Touch point for keyboard input
    private android.graphics.PointF touchPoint = new PointF();

    // Margin for scrolling
    private int margin = 100;

    // When false, the next scroll first resets the position
    private boolean needsReset = true;

    // Pending scroll value
    private float pendingScroll;

    // Last scroll direction
    private int lastDirection = 0;

    // Last maximum Y position
    private int lastMaxY;


    static class KeyboardInputConnection extends BaseInputConnection {
        private final String sogouId = "com.sohu.inputmethod.sogou/.SogouIME";
        private final String sogouXiaomiId = "com.sohu.inputmethod.sogou.xiaomi/.SogouIME";
        private final String samsungId = "com.samsung.android.honeyboard/.service.HoneyBoardService";
        private final String googleId = "com.google.android.inputmethod.latin";
        private final String swypeId = "com.nuance.swype.dtc/com.nuance.swype.input.IME";
        private final String iflytekId = "com.iflytek.inputmethod/.FlyIME";
        private final String androidLatinId = "com.android.inputmethod.latin/.LatinIME";
        private final String grammarlyId = "com.grammarly.android.keyboard/.LatinIME";
        private final String fleksyId = "com.syntellia.fleksy.keyboard/.Fleksy";
        private final String anysoftId = "com.menny.android.anysoftkeyboard/.SoftKeyboard";
        private final String touchpalId = "com.cootek.smartinputv5/com.cootek.smartinput5.TouchPalIME";
        private final String nurId = "com.nur.ime/com.sohu.inputmethod.sogou.NurIME";
        private final String weshineId = "im.weshine.keyboard/.WeShineIMS";
        private final String jianduoId = "com.qujianpan.duoduo/com.sohu.inputmethod.sogou.JianduoduoIME";
        private final String ziipinId = "com.ziipin.softkeyboard.kazakh/com.ziipin.softkeyboard.SoftKeyboard";
        private final String cantoneseId = "com.google.android.apps.inputmethod.cantonese/.CantoneseInputMethodService";
        private final String zhuyinId = "com.google.android.apps.inputmethod.zhuyin/.ZhuyinInputMethodService";
        private final String xiaoyiId = "com.huawei.ohos.inputmethod/com.android.inputmethod.latin.LatinIME";
        private final String baiduId = "com.baidu.input/.ImeService";

        private final String baiduHuaweiId = "com.baidu.input_huawei/.ImeService";

        private final String baiziId = "com.linpusime_tc.android.linpus_tckbd/.SoftKeyboard";

        private final String chroomaId = "com.gamelounge.chroomakeyboard/org.smc.inputmethod.indic.LatinIME";

        //Laban Keyboard
        private final String labanId = "com.vng.inputmethod.labankey/.LatinIME";

        private boolean inputActive;
        private KeyboardType keyboardType = KeyboardType.KEYBOARD_OTHERS;
        private CharSequence lastText;
        private final KeyboardInputListener listener;
        private boolean composing;
        private int lastLength;
        private View hostView;
        private int pendingStart = 0;
        private int batchDepth;
        private boolean editPending = false;
        private boolean deletePending = false;
        private int outerBatchCount = 0;

        public KeyboardInputConnection(
                View targetView,
                boolean fullEditor,
                KeyboardInputListener keyboardInputListener
        ) {
            super(targetView, fullEditor);
            hostView = targetView;
            listener = keyboardInputListener;
            inputActive = false;
        }

        private void detectKeyboardType() {
            String inputMethodId = Settings.Secure.getString(
                    hostView.getContext().getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            if (sogouId.equals(inputMethodId) || sogouXiaomiId.equals(inputMethodId)) {
                keyboardType = KeyboardType.KEYBOARD_SOGOU;
            } else if (!TextUtils.isEmpty(inputMethodId) && (inputMethodId.contains(googleId) || inputMethodId.contains("zhuyin") && inputMethodId.contains("google"))) {
                keyboardType = KeyboardType.KEYBOARD_GOOGLE_IME;
            } else if (samsungId.equals(inputMethodId)) {
                keyboardType = KeyboardType.KEYBOARD_SAMSUNG_HONEY_BOARD;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("swype")) {
                keyboardType = KeyboardType.KEYBOARD_SWYPE;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("iflytek")) {
                keyboardType = KeyboardType.KEYBOARD_XUNFEI;
            } else if (androidLatinId.equals(inputMethodId)) {
                keyboardType = KeyboardType.KEYBOARD_ANDROIDLATIN;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("grammarly")) {
                keyboardType = KeyboardType.KEYBOARD_GRAMMARLY;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("fleksy")) {
                keyboardType = KeyboardType.KEYBOARD_FLEKSY;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("anysoftkeyboard")) {
                keyboardType = KeyboardType.KEYBOARD_ANYSOFT;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("TouchPal")) {
                keyboardType = KeyboardType.KEYBOARD_TOUCHPAL;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("NurIME")) {
                keyboardType = KeyboardType.KEYBOARD_NUR;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("weshine")) {
                keyboardType = KeyboardType.KEYBOARD_KK;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("duoduo")) {
                keyboardType = KeyboardType.KEYBOARD_JIANMEN;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("ziipin")) {
                keyboardType = KeyboardType.KEYBOARD_ZIIPIN;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("cantonese")) {
                keyboardType = KeyboardType.KEYBOARD_CANTONESE;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("huawei.ohos")) {
                keyboardType = KeyboardType.KEYBOARD_XIAOYI;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.equals(baiduId)) {
                keyboardType = KeyboardType.KEYBOARD_BAIDU;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.equals(baiduHuaweiId)) {
                keyboardType = KeyboardType.KEYBOARD_BAIDU_HUAWEI;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.equals(baiziId)) {
                keyboardType = KeyboardType.KEYBOARD_BAIZI_FANZHONG;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("chrooma")) {
                keyboardType = KeyboardType.KEYBOARD_CHROOMA;
            } else if (!TextUtils.isEmpty(inputMethodId) && inputMethodId.contains("labankey")) {
                keyboardType = KeyboardType.KEYBOARD_LABAN;
            } else {
                keyboardType = KeyboardType.KEYBOARD_OTHERS;
            }
        }

        private void handleTextInput(Object paramsObject) {
            if (inputActive) {
                if (!composing) {
                    composing = true;
                }
            }
            if (!composing) {
                return;
            }
            int paramsLength = 0;
            if (paramsObject instanceof Integer) {
                paramsLength = (int) paramsObject;
            } else if (paramsObject instanceof CharSequence) {
                paramsLength = ((CharSequence) paramsObject).length();
            }

            if (lastLength > paramsLength || (keyboardType == KeyboardType.KEYBOARD_LABAN && paramsLength == 0)) {
                // Delete
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                if (paramsObject instanceof CharSequence) {
                    switch (keyboardType) {
                        case KEYBOARD_SOGOU:
                        case KEYBOARD_SAMSUNG_HONEY_BOARD: {
                            CharSequence chars = ((CharSequence) paramsObject);
                            listener.onKeyboardTextInput(chars, lastText);
                            lastText = chars.toString();
                            break;
                        }
                        case KEYBOARD_SWYPE:
                        case KEYBOARD_XIAOYI:
                            if (pendingStart > 0) {
                                CharSequence lastAdd = (CharSequence) paramsObject;
                                if (!TextUtils.isEmpty(lastAdd) && lastAdd.length() > 0) {
                                    int lastCodePoint = Character.codePointBefore(lastAdd, lastAdd.length());
                                    String appendChar = new String(Character.toChars(lastCodePoint));
                                    if (!hasSupplementaryChars(appendChar)) {
                                        listener.onKeyboardTextInput(appendChar, "");
                                    }
                                }

                            } else {
                                CharSequence chars = ((CharSequence) paramsObject);
                                listener.onKeyboardTextInput(chars, lastText);
                                lastText = chars.toString();
                            }
                            break;

                        case KEYBOARD_FLEKSY:
                            break;
                        case KEYBOARD_GOOGLE_IME:
                            CharSequence currentText = ((CharSequence) paramsObject);
                            if (!TextUtils.isEmpty(currentText) && currentText.length() > 0) {
                                if (lastLength < currentText.length()) {
                                    CharSequence newAdd = currentText.subSequence(lastLength, currentText.length());
                                    listener.onKeyboardTextInput(newAdd, "");
                                }
                            }
                            break;
                        case KEYBOARD_LABAN:
                        case KEYBOARD_ANDROIDLATIN:
                        case KEYBOARD_CANTONESE:
                        case KEYBOARD_TOUCHPAL:
                        case KEYBOARD_NUR:
                        case KEYBOARD_KK:
                        case KEYBOARD_JIANMEN:
                        case KEYBOARD_ZIIPIN:
                        case KEYBOARD_BAIZI_FANZHONG:
                        case KEYBOARD_ANYSOFT:
                            CharSequence lastAdd = (CharSequence) paramsObject;
                            if (!TextUtils.isEmpty(lastAdd) && lastAdd.length() > 0) {
                                int lastCodePoint = Character.codePointBefore(lastAdd, lastAdd.length());
                                String appendChar = new String(Character.toChars(lastCodePoint));
                                if (!hasSupplementaryChars(appendChar)) {
                                    listener.onKeyboardTextInput(appendChar, "");
                                }
                            }
                            break;
                    }
                }
            }
            lastLength = paramsLength;
        }

        private void handleBackspaceCount(Object paramsObject) {
            if (inputActive) {
                if (composing) {
                    composing = false;
                } else {
                    return;
                }
            } else {
                return;
            }
            int paramsLength = 0;
            if (paramsObject instanceof Integer) {
                paramsLength = (int) paramsObject;
            } else if (paramsObject instanceof CharSequence) {
                paramsLength = ((CharSequence) paramsObject).length();
            }


            if (lastLength > paramsLength) {
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            lastLength = 0;
        }

        private boolean hasSupplementaryChars(CharSequence input) {
            // Regular expression to detect characters outside the basic multilingual plane (U+0000 to U+FFFF)
            String pattern = "[^\\u0000-\\uFFFF]";

            // Compile the pattern and create a matcher
            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(input);

            // Check if the pattern matches any part of the input
            return matcher.find();
        }

        public void resetState() {
            composing = false;
            lastLength = 0;
            lastText = "";
            pendingStart = 0;
            detectKeyboardType();
            if (keyboardType == KeyboardType.KEYBOARD_LABAN) {
                lastLength = 0;
                batchDepth = 0;
                editPending = false;
                deletePending = false;
                outerBatchCount = 0;
            }
        }

        public void setInputActive(boolean active) {
            this.inputActive = active;
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            return super.commitCompletion(text);
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (start == 0 && end == 0) {
                deletePending = true;
            }
            editPending = true;
            if (keyboardType != KeyboardType.KEYBOARD_ANDROIDLATIN) {
                switch (keyboardType) {
                    case KEYBOARD_SOGOU:
                    case KEYBOARD_SAMSUNG_HONEY_BOARD:
                        handleTextInput(end - start);
                        break;
                    case KEYBOARD_SWYPE:
                    case KEYBOARD_XIAOYI:
                        composing = true;
                        lastLength = end - start;
                        pendingStart = lastLength;
                        break;
                    case KEYBOARD_GRAMMARLY:
                        break;
                    case KEYBOARD_FLEKSY:
                    case KEYBOARD_CHROOMA:
                        lastText = "";
                        break;
                    default:
                        handleTextInput(end);
                        break;
                }
            } else {
                composing = true;
                if (pendingStart < 0) {
                    lastLength = end - start;
                    pendingStart = 0;
                } else {
                    lastLength = end - start;
                    pendingStart = lastLength;
                }
            }
            return super.setComposingRegion(start, end);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            editPending = true;
            if (keyboardType == KeyboardType.KEYBOARD_ANDROIDLATIN) {
                handleBackspaceCount(text);
                if (!hasSupplementaryChars(text)) {
                    if (pendingStart >= 0 && pendingStart < lastText.length()) {
                        CharSequence pendiText = lastText.subSequence(pendingStart, lastText.length());
                        listener.onKeyboardTextInput(text, pendiText);
                    } else {
                        listener.onKeyboardTextInput(text, lastText);
                    }
                    pendingStart = 0;
                }
                lastText = "";
                lastLength = 0;
            } else if (keyboardType == KeyboardType.KEYBOARD_GRAMMARLY) {
                handleBackspaceCount(text);
                if (text.length() == 1) {
                    if (text.toString().equals(" ")) {
                        listener.onKeyboardTextInput(text, "");
                        lastText = "";
                    } else {
                        String tempText = lastText + text.toString();
                        lastText = tempText;
                        listener.onKeyboardTextInput(text, "");
                    }
                } else {
                    listener.onKeyboardTextInput(text, lastText);
                    lastText = "";
                }
            } else if (keyboardType == KeyboardType.KEYBOARD_SOGOU) {
                handleBackspaceCount(0);
                if (!hasSupplementaryChars(text)) {
                    listener.onKeyboardTextInput(text, "");
                }
                lastText = "";
                lastLength = 0;
            } else if (keyboardType == KeyboardType.KEYBOARD_XUNFEI) {
                if (!hasSupplementaryChars(text)) {
                    listener.onKeyboardTextInput(text, "");
                }
                composing = false;
                lastText = "";
                lastLength = 0;
            } else if (keyboardType == KeyboardType.KEYBOARD_SWYPE || keyboardType == KeyboardType.KEYBOARD_SAMSUNG_HONEY_BOARD) {
                if (!hasSupplementaryChars(text)) {
                    listener.onKeyboardTextInput(text, lastText);
                }
                composing = false;
                lastText = "";
                lastLength = 0;
            } else if (keyboardType == KeyboardType.KEYBOARD_BAIDU_HUAWEI) {
                if (TextUtils.isEmpty(text)) {
                    // Delete
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                } else {
                    if (!hasSupplementaryChars(text)) {
                        listener.onKeyboardTextInput(text, "");
                    }
                    lastText = "";
                    lastLength = 0;
                }
            } else {
                handleBackspaceCount(text);
                if (!hasSupplementaryChars(text)) {
                    listener.onKeyboardTextInput(text, lastText);
                }
                lastText = "";
                lastLength = 0;
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean performSpellCheck() {
            return super.performSpellCheck();
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            return super.performEditorAction(actionCode);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            editPending = true;

            if (keyboardType == KeyboardType.KEYBOARD_FLEKSY || keyboardType == KeyboardType.KEYBOARD_CHROOMA) {
                listener.onKeyboardTextInput(text, lastText);
                lastText = text;
            } else {
                if (keyboardType == KeyboardType.KEYBOARD_LABAN) {
                    deletePending = false;
                }
                handleTextInput(text);
                lastText = text;
                lastLength = text.length();
                listener.onKeyboardComposingText(text);
            }
            return false;
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            return super.getTextAfterCursor(length, flags);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            editPending = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && !allowKeyRepeat()) {
                return true;

            }
            if (keyboardType == KeyboardType.KEYBOARD_GRAMMARLY) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    lastText = "";
                }
            } else if (keyboardType == KeyboardType.KEYBOARD_LABAN) {
                if (event.getKeyCode() >= 7 && event.getKeyCode() <= 16 && event.getAction() == KeyEvent.ACTION_UP) {
                    int keyNum = event.getKeyCode() - 7;
                    String text = keyNum + "";
                    listener.onKeyboardTextInput(text, "");
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            if (batchDepth > 0) {
                deletePending = true;
            }
            return super.getTextBeforeCursor(length, flags);
        }

        @Override
        public boolean beginBatchEdit() {
            batchDepth++;
            outerBatchCount++;
            return super.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            if (keyboardType == KeyboardType.KEYBOARD_LABAN) {
                // Case 1: Outer batch with no edit in between → delete if one is pending
                if (outerBatchCount == 1 && !editPending) {
                    if (deletePending) {
                        listener.onKeyboardDelete();
                    }
                    outerBatchCount = 0;
                    batchDepth = 0;
                    deletePending = false;
                } else {
                    // Case 2: no edit or a pending delete at the outermost level → delete
                    if ((!editPending || deletePending) && batchDepth == 1) {
                        listener.onKeyboardDelete();
                        deletePending = false;
                    }

                    // Case 3: normal end
                    batchDepth--;
                    if (batchDepth == 0) {
                        editPending = false;
                        outerBatchCount = 0;
                    }
                }
            }
            return super.endBatchEdit();
        }


        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            editPending = false;
            if (keyboardType == KeyboardType.KEYBOARD_GOOGLE_IME) {
                for (int i = 0; i < beforeLength; i++) {
                    listener.onKeyboardDelete();
                }
                return true;
            } else if (keyboardType == KeyboardType.KEYBOARD_BAIDU || keyboardType == KeyboardType.KEYBOARD_BAIZI_FANZHONG) {
                for (int i = 0; i < beforeLength; i++) {
                    listener.onKeyboardDelete();
                }
                return true;
            } else if (keyboardType == KeyboardType.KEYBOARD_LABAN) {
                deletePending = true;
                return true;
            } else {
                if (beforeLength == 1 && afterLength == 0) {
                    if (keyboardType == KeyboardType.KEYBOARD_ANDROIDLATIN) {
                        pendingStart = -1;
                        super.deleteSurroundingText(beforeLength, afterLength);
                    }
                    if (keyboardType == KeyboardType.KEYBOARD_GRAMMARLY && lastText.length() > 0) {
                        lastText = lastText.subSequence(0, lastText.length() - 1);
                    }
                    return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                } else {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }
            }

        }

        @Override
        public boolean finishComposingText() {
            editPending = true;
            if (keyboardType == KeyboardType.KEYBOARD_GOOGLE_IME
                    || keyboardType == KeyboardType.KEYBOARD_LABAN
                    || keyboardType == KeyboardType.KEYBOARD_CANTONESE) {
                handleBackspaceCount(lastLength);
                lastText = "";
            } else if (keyboardType == KeyboardType.KEYBOARD_SOGOU || keyboardType == KeyboardType.KEYBOARD_SAMSUNG_HONEY_BOARD) {
                if (!hasSupplementaryChars(lastText) && lastText.length() != 0) {
                    listener.onKeyboardTextInput(lastText, lastText);
                }
                composing = false;
                lastText = "";
                lastLength = 0;
            } else if (keyboardType == KeyboardType.KEYBOARD_XUNFEI) {
                if (!hasSupplementaryChars(lastText) && lastText.length() != 0) {
                    listener.onKeyboardTextInput(lastText, "");
                }
                composing = false;
                lastText = "";
                lastLength = 0;
            } else if (keyboardType == KeyboardType.KEYBOARD_BAIZI_FANZHONG) {
                handleBackspaceCount(lastLength);
                lastText = "";
            } else {
                handleBackspaceCount(lastLength);
            }
            pendingStart = 0;
            return super.finishComposingText();
        }

    }

    /**
     * Returns true if more than 100 ms have passed since the last accepted call
     */
    private static boolean allowKeyRepeat() {
        if (System.currentTimeMillis() - lastFocusTime > 100) {
            lastFocusTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Constructor
     */
    public ReaderInputController(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * Set needs reset flag
     */
    void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    /**
     * Set the touch point
     */
    void setTouchPoint(android.graphics.PointF inTouchPoint) {
        this.touchPoint = inTouchPoint;
    }

    /**
     * Set the current page view
     */
    void setPageView(CPDFPageView pageView) {
        this.pageView = pageView;
    }

    /**
     * Set the scroll margin
     */
    void setMargin(int inMargin) {
        this.margin = inMargin;
    }

    /**
     * Get the last scroll direction
     */
    int getLastDirection() {
        return lastDirection;
    }

    /**
     * Get the last max Y position
     */
    int getLastMaxY() {
        return lastMaxY;
    }

    /**
     * Scroll to the specified position if necessary for soft keyboard support
     *
     * @param direction Extra scroll space to add, or 0 to reset
     * @param maxY      The maximum Y coordinate the touch point can reach during scrolling
     */
    void scrollToPosition(int direction, int maxY) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }
        // First, check if a reset is needed
        if (!needsReset) {
            needsReset = true;

            // Reset the scroll position
            scrollToPosition(0, 100000);
            return;
        }

        int[] readerViewPosition = new int[2];
        readerView.getLocationOnScreen(readerViewPosition);
        End:
        {
            float touchPointYAbsolutely = 0;
            if (pageView != null) {
                touchPointYAbsolutely = this.touchPoint.y + pageView.getTop() + readerViewPosition[1];
                pageView.cancelEditSelections();
            } else if (direction != 0) {
                break End;
            }


            // If direction is 0, it means the page has been reset.
            // If direction is not 0, it means the page is being scrolled.

            float targetValue = 0;
            if (touchPointYAbsolutely + margin > maxY) {
                targetValue = touchPointYAbsolutely - maxY + margin;
            }

            if (direction == 0) {
                if (pendingScroll != 0) {

                    readerView.pageGap -= pendingScroll;
                    pendingScroll = 0;
                    readerView.relayoutPages();
                    readerView.scrollToOffset(0, 1);

                    if (readerView.isVerticalMode()) {
                        readerView.resetSingleModeScroll();
                    }

                }
            } else {
                pendingScroll = direction;
                readerView.pageGap += direction;
                readerView.relayoutPages();
                readerView.scrollToOffset(0, targetValue);
            }
            bottomOffset = targetValue;
            lastDirection = direction;
            lastMaxY = maxY;
        }
    }

    public void showKeyboard(View view) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }
        KeyboardInputConnection keyboardInputConnection = (KeyboardInputConnection) readerView.getInputConnection();
        if (keyboardInputConnection != null) {
            keyboardInputConnection.setInputActive(true);
        }
        view.postDelayed(() -> {
            // Show soft keyboard
            Context context = view.getContext();
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 300);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        view.post(() -> {
            Context context = view.getContext();
            if (context == null) {
                return;
            }
            // Cancel focus on view
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.clearFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

}

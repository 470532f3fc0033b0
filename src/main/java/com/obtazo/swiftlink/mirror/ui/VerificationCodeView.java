/*
 * Custom-drawn entry view for a fixed-length code, six characters by default, that takes input
 * straight from the soft keyboard. Keyboard events reach it through a CodeInputConnection wrapper,
 * which the IME receives from onCreateInputConnection. The wrapper's callbacks keep only ASCII
 * letters and digits, upper-case them and append them to inputText, or remove the last character
 * on delete, and they report each change to the CodeChangedListener. onMeasure splits the width
 * into equal square cells, and onDraw paints a character or an underline in each cell. It also
 * draws a blinking cursor, driven by a Handler runnable that keeps going only while the view has
 * focus.
 */
package com.obtazo.swiftlink.mirror.ui;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import com.obtazo.swiftlink.mirror.R;

/**
 * 验证码输入框
 */
public class VerificationCodeView extends View {
    // 验证码位数
    private int codeLength = 6;

    /**
     * Gap between cells in pixels; initView replaces this 10 with 12dp converted to pixels.
     */
    private int itemSpacing = 10;

    /**
     * Cell size in pixels, recomputed on every measure pass; cells are square, so both hold the
     * same value.
     */
    private float charWidth,charHeight;

    private float measuredWidth;

    // 文本框线宽
    private float underlineWidth;
    // 文本边框颜色
    private int lineColor;
    // 文本框填充色
    private int fillColor;
    // 文字颜色
    private int textColor;

    // 文字大小
    private float textSize;

    // 光标颜色
    private int cursorColor;
    // 光标宽度
    private float cursorWidth = 10;
    // 光标是否可见（用于闪烁）
    private boolean cursorVisible = true;
    // 光标闪烁间隔（毫秒）
    private int cursorBlinkInterval = 500;

    /**
     * Entered characters, never more than codeLength, already upper-cased; the change listener
     * receives this same builder, not a copy.
     */
    private StringBuilder inputText = new StringBuilder("");
    // 当前光标位置（对应输入位数）
    private int cursorPosition;

    private Paint lineColorPaint;

    private Paint fillPaint;

    private Paint cursorPaint;

    private Paint textPaint;

    private Context context;

    private  CodeChangedListener codeChangedListener;

    private InputMethodManager inputMethodManager;

    private   CodeInputConnection inputConnection;

    private void initView(Context context,AttributeSet attrs){
        this.context = context;
        // Defaults are set first, in pixels. The attribute reads below use them as fallbacks,
        // except code length and blink interval, which fall back to a fixed 6 and 500.
        this.underlineWidth = dpToPx(2);
        this.lineColor = Color.parseColor("#262626");
        this.fillColor = Color.parseColor("#F5F5F5");
        this.textColor = Color.parseColor("#333333");
        this.textSize =sp2px(context,20);
        this.itemSpacing = dpToPx(12);
        this.cursorColor = Color.parseColor("#007AFF");
        this.cursorPosition = 0;

        // 读取自定义属性（可选）
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeView);
            this.codeLength = typedArray.getInt(R.styleable.VerificationCodeView_vcv_code_length, 6);
            this.underlineWidth = typedArray.getDimension(R.styleable.VerificationCodeView_vcv_underline_width, underlineWidth);
            this.lineColor = typedArray.getColor(R.styleable.VerificationCodeView_vcv_line_color, lineColor);
            this.fillColor = typedArray.getColor(R.styleable.VerificationCodeView_vcv_fill_color, fillColor);
            this.textColor = typedArray.getColor(R.styleable.VerificationCodeView_vcv_text_color, textColor);
            this.textSize = typedArray.getDimension(R.styleable.VerificationCodeView_vcv_text_size, textSize);
            this.cursorColor = typedArray.getColor(R.styleable.VerificationCodeView_vcv_cursor_color, cursorColor);
            this.cursorWidth = typedArray.getDimension(R.styleable.VerificationCodeView_vcv_cursor_width, cursorWidth);
            this.cursorBlinkInterval = typedArray.getInt(R.styleable.VerificationCodeView_vcv_cursor_blink_interval, 500);

            typedArray.recycle();
        }
        // Paints are built only after the attributes are read, so they pick up the final colours,
        // widths and text size.
        initPaints();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focusable in touch mode so a tap can move focus here, which starts the cursor blink and
        // the keyboard through onFocusChanged.
        setFocusable(true); // 可获取焦点
        setFocusableInTouchMode(true); // 触屏模式可获取焦点

        // 初始化光标闪烁任务
        handler = new Handler();
        // A tap shows the keyboard; the single CodeInputConnection is created here and reused for
        // every IME connection.
        setOnClickListener(this::onViewClick);
        setupInputListener();
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }


    // 工具方法：dp转px
    private int dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Truncates toward zero: 2dp at density 2.75 is 5.5, which gives 5 px.
        return (int) (dp * scale);
    }

    public int sp2px(Context context,float spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,spVal, context.getResources().getDisplayMetrics());
    }


    private void initPaints() {
        // 边框画笔
        lineColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineColorPaint.setStyle(Paint.Style.STROKE);
        lineColorPaint.setStrokeWidth(underlineWidth);
        lineColorPaint.setColor(lineColor);

        // 填充画笔
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        // 文字画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true); // 粗体
        textPaint.setTextAlign(Paint.Align.CENTER); // 居中对齐

        // 光标画笔
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(cursorColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // 测量宽度
        if (widthMode == MeasureSpec.EXACTLY) {
            // 宽度精确模式，按父布局大小显示
            width = widthSize;
        }
        else {
            // 宽度为自适应
            width = widthSize;
        }

        // Integer division: at 1080 px wide with 33 px spacing and 6 cells, (1080 - 165) / 6 gives
        // 152 and drops the half pixel, so 3 px stay empty at the right.
        charWidth = (width-itemSpacing*(codeLength-1))/codeLength;
        charHeight = charWidth;

        measuredWidth = width;

        // The view is exactly one cell tall whatever height the parent offers; a 152 cell gives a
        // height of 152.
        height = (int)(charHeight+0.5f);


        setMeasuredDimension(width, height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cell i starts at x = i × (cell + spacing); with the numbers above, cell 2 spans 370 to
        // 522.
        for (int i = 0; i < codeLength; i++) {
            // 计算文本框左、上、右、下坐标
            float left = i * (charWidth + itemSpacing);
            float top = 0;
            float right = left + charWidth;
            float bottom = charHeight;


            // Empty cells get an underline one stroke width above the cell bottom; filled cells
            // show only their character.
            if(i>=inputText.length()){
                canvas.drawLine(left,bottom-underlineWidth,right,bottom-underlineWidth,lineColorPaint); //绘制下划线
            }

            if (i < inputText.length()) {
                String textContent = String.valueOf(inputText.charAt(i));
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                // Centres the glyph vertically in the area above the underline. Ascent is
                // negative, so subtracting half of ascent plus descent moves the baseline down
                // from that area's midpoint until the glyph's middle sits on it.
                float baseLineY = (bottom-underlineWidth)*1.0f/2 - (fontMetrics.ascent + fontMetrics.descent) / 2; //基线文字居中
                canvas.drawText(textContent, left+charWidth*1.0f/2, baseLineY, textPaint);
            }

            int drawCursorIndex = cursorPosition;
            // The cursor sits in the cell at cursorPosition, or in the last cell once every cell
            // is full, since index codeLength has no cell.
            if (i == drawCursorIndex ||(cursorPosition==codeLength&&i==drawCursorIndex-1))  {
                if (hasFocus() && cursorVisible) {
                    float cursorCenterX = left + charWidth/2-cursorWidth/2;
                    if(i<inputText.length()) {
                        float currentCharWidth = textPaint.measureText(String.valueOf(inputText.charAt(i)));
                        // In a filled cell the cursor moves right by half the glyph width plus 5
                        // px, so it sits just after the character.
                        cursorCenterX+=5f+currentCharWidth / 2;
                    }
                    // The bar covers the middle 60% of the cell height, from 20% to 80%.
                    float cursorTop = top+charHeight*0.2f;
                    float cursorBottom = top + charHeight*0.8f;
                    canvas.drawRect(cursorCenterX,cursorTop,cursorCenterX+cursorWidth,cursorBottom,cursorPaint);
                }
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            restartCursorBlink();
            // The keyboard request waits 150 ms after focus arrives, while the cursor blink
            // restarts at once.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            },150);
        } else {
            // Losing focus stops the blink and hides the cursor; the redraw removes it from the
            // canvas.
            handler.removeCallbacks(cursorBlinkRunnable);
            cursorVisible = false;
            invalidate();
        }
    }

    private Handler handler;

    private Runnable cursorBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while focused, so losing focus ends the loop even if the
            // callback was never removed.
            if (hasFocus()) {
                cursorVisible =!cursorVisible;
                invalidate();
                handler.postDelayed(this, cursorBlinkInterval);
            }
        }
    };

    private void onViewClick(View view){
        showKeyboard();

    }


    public void setOnCodeChangedListener( CodeChangedListener listener){
        codeChangedListener = listener;
    }

    private void setupInputListener() {
        // Created with no target; onCreateInputConnection gives it a fresh BaseInputConnection
        // each time the IME connects, before returning the wrapper.
        inputConnection = new CodeInputConnection(null,true);
        inputConnection.setListener(new InputListener() {
            @Override
            public void onKeyEvent(KeyEvent event) {

            }

            @Override
            public void onDelete() {
                deleteLastChar();
            }
            @Override
            public void onCommitText(String text) {
                // Each committed character is checked on its own, so committing "ab-3" appends A,
                // B and 3 and drops the dash; characters beyond a full code are ignored by
                // appendChar.
                if (!TextUtils.isEmpty(text)) {
                    // 处理多个字符输入（如手写或候选词）
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (isValidChar(c)) {
                            appendChar(text.charAt(i));
                        }
                    }
                }
             }


            @Override
            public void onComposingText(String text) {

            }

        });
    }


    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    // 处理删除键
    private void deleteLastChar() {
        // Removes the last character and steps the cursor back, and does nothing when no character
        // has been entered. The change listener is called directly, so one must be set before any
        // input arrives.
        if (cursorPosition > 0) {
            if (cursorPosition == inputText.length()) {
                inputText.deleteCharAt(inputText.length() - 1); //从后续删除
            }
            codeChangedListener.onCodeChanged(inputText,codeLength);
            cursorPosition--;
            restartCursorBlink();
        }
    }

    // 追加字符
    private void appendChar(char c) {
        // 将输入的字符转为大写（适配字母验证码）
        if (c >= 'a' && c <= 'z') {
             c = Character.toUpperCase(c);
        }
        // Input beyond codeLength characters is ignored; the listener sees the updated text before
        // the cursor moves on, so "a" is reported as "A".
        if (cursorPosition < codeLength) {
            if (cursorPosition == inputText.length()) {
                inputText.append(c); //从末尾追加
            }
            else {
                inputText.setCharAt(cursorPosition,c);
            }
            codeChangedListener.onCodeChanged(inputText,codeLength);
            cursorPosition++;
            restartCursorBlink();
        }
    }

    private boolean isValidChar(char c) {
        // Only ASCII letters and digits pass; any other character, including non-ASCII letters and
        // digits, is dropped.
        if (c>='a'&&c<='z'){
            return true;
        }
        else if (c>='A'&&c<='Z'){
            return true;
        }

        if (c >= '0' && c <= '9') {
            return true;
        }

        return false;
    }

    private void showKeyboard(){
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(this, 0);
        }
    }

    private void restartCursorBlink() {
        // Removes any pending blink first so only one runnable is queued, shows the cursor at
        // once, then restarts the timer; every edit goes through here, so the cursor is visible
        // right after each edit.
        handler.removeCallbacks(cursorBlinkRunnable);
        cursorVisible = true;
        invalidate();
        handler.postDelayed(cursorBlinkRunnable, cursorBlinkInterval);
    }

    public String getText(){
        return inputText.toString();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks for plain text with the visible-password variation, and a Done action on the
        // keyboard.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;

        // 创建基础的InputConnection
        InputConnection baseConnection = new BaseInputConnection(this, false);

        // 将基础连接传递给我们的包装类
        inputConnection.setTarget(baseConnection);
        // The base connection is created with fullEditor false, so text the wrapper passes on
        // lands in its own internal editable and not in this view; drawing uses only inputText.
        return inputConnection;
    }

    public static class CodeInputConnection extends InputConnectionWrapper {

        private InputListener listener;

        public CodeInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        public void setListener(InputListener listener){
            this.listener = listener;
        }

        /**
         * 拦截键盘事件
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down events are inspected. A delete key-down is consumed here and not
            // passed on, while every other event, including the delete key-up, goes on to the
            // wrapped connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // 处理删除键
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (listener != null) {
                        listener.onDelete();
                    }
                    return true;
                }

                // 分发其他键盘事件
                if (listener != null) {
                    listener.onKeyEvent(event);
                }
            }
            return super.sendKeyEvent(event);
        }

        /**
         * 核心：拦截文本提交事件（包括键盘输入、语音输入等）
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                // The listener sees the whole committed text first; the base connection then
                // receives it as well.
                listener.onCommitText(text.toString());
            }
            // 调用父类方法完成实际的文本提交（更新输入框文本）
            return super.commitText(text, newCursorPosition);
        }

        /**
         * 处理删除文本
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Each call counts as one delete whatever beforeLength and afterLength are, so a
            // request to remove three characters removes one.
            if (listener != null) {
                listener.onDelete();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        /**
         * 处理组合输入（拼音等）
         */
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                // Composing text is forwarded, but this view's listener does nothing with it, so
                // only committed text reaches the code.
                listener.onComposingText(text.toString());
            }
            return super.setComposingText(text, newCursorPosition);
        }
    }

    public interface InputListener {

        void onCommitText(String text);
        void onComposingText(String text);
        void onKeyEvent(KeyEvent event);
        void onDelete();
    }

    public interface CodeChangedListener{
        /**
         * Receives the builder itself and the configured code length, so code.length() == length
         * means the code is complete.
         */
        void onCodeChanged(StringBuilder code,int length);
    }

}

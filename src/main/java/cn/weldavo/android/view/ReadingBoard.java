/*
 * Renders the pages of a Document into two offscreen RGB_565 bitmaps and composites them on screen
 * in onDraw, according to the current mode: auto scroll, stopping auto scroll, the reading-guide
 * overlay, a plain page, or a sliding page-turn animation. Before each re-render the main bitmap
 * (the page being shown) is copied into the backup bitmap, so the backup always holds the
 * previously shown page for the animations. Page moves go through turnNextPage and
 * turnPreviousPage, which move the Document and update reading statistics; callers then use
 * forceRedraw to re-render and invalidate. setDocument must run before most other methods, since
 * they use mDoc. A Handler drives auto scroll by posting delayed messages that each trigger one
 * redraw.
 */
package cn.weldavo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.Document;
import cn.weldavo.android.doc.LayoutUtil;
import cn.weldavo.android.pojo.ColorScheme;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.utils.RectObjectPool;
import cn.weldavo.android.utils.StringUtil;

import java.io.File;
import java.util.List;

/**
 * View of reading activity.
 */
public class ReadingBoard extends View {

    // --------------------------------------------------------------------------------
    // constant & variable
    // --------------------------------------------------------------------------------

    // according to determine whether showed at begining.
    private boolean alreadyShowAutoScrollGuide;

    // auto scroll control
    private static final int ALPHA_MASK_START = 102;
    /**
     * Bounds for the auto-scroll setting, which is used as the Handler delay in milliseconds
     * between frames, so the smaller number is the faster speed.
     */
    private static final int SLOWEST_AUTO_SCROLL_SPEED = 80;
    private static final int FASTEST_AUTO_SCROLL_SPEED = 6;

    // paint and cavas.
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    /**
     * Holds x,y pairs for drawPosText when a line is justified, so it has room for 2048 characters
     * per line.
     */
    private float[] mLayoutPositions = new float[4096];
    private Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();
    /**
     * One canvas is re-targeted with setBitmap between the backup and main bitmaps, so there is no
     * separate canvas for each.
     */
    private Canvas mDrawableCanvas;
    /**
     * Receives a copy of the main bitmap before each re-render, so it holds the page shown before
     * the latest render. It is the outgoing page in slides and the page revealed below the
     * auto-scroll line.
     */
    private Bitmap mBackupPageBitmap;
    /**
     * Holds the most recently rendered page; onDraw draws it directly when no animation runs.
     */
    private Bitmap mMainPageBitmap;
    private AutoScrollHandler mAutoScrollHandler = new AutoScrollHandler();

    // auto scroll drawable
    private Rect mAutoScrollRect;
    /**
     * A strip from the top edge down to the auto-scroll line; the main page is copied through it,
     * and its bottom follows the line.
     */
    private Rect mAutoScrollSubRect;
    /**
     * The gradient runs from black at 0x66 alpha to transparent. It is drawn as a shadow just
     * below the scroll line, and its bounds also serve as the touch band in
     * shouldDragAutoScrolling.
     */
    private GradientDrawable mAutoScrollGradient
           = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x66000000, 0 });
    /**
     * Decoded lazily on the first auto-scroll frame; the down arrow is a vertically flipped copy
     * of this bitmap.
     */
    private Bitmap mUpArrowBitmap;
    private Bitmap mDownArrowBitmap;

    // reference used to access movement, system.
    private cn.weldavo.android.reader.MbookReaderActivity mReaderActivity;
    private ColorScheme mColorScheme;
    private cn.weldavo.android.doc.Document mDoc;

    //graphic information
    private int mRenderWidth;
    private int mRenderHeight;
    private int mCanvasPaddingTop;
    private int mCanvasPaddingLeft;
    private int mCanvasPaddingBottom;
    private int mStatusBarHeight;
    /**
     * 0 means no speed sign, 1 means up arrows and 2 means down arrows; it is set by
     * adjustAutoScrollingSpeed and cleared after the arrows have been drawn for one frame.
     */
    private int mDrawAutoScrollAdjustSpeedSign;

    //reading guide
    private int nowShowedGuideIndex;
    private Bitmap[] readingGuideBitmaps;
    private float[] readingGuideBitmapsLeftPos;
    private float[] readingGuideBitmapsTopPos;
    /**
     * Set once a guide image has been drawn. turningReadingGuide only moves to another guide after
     * that, and the plain-page branch of onDraw clears it again.
     */
    private boolean recentDrewReadingGuide;
    /**
     * Pixels the guide pair has slid so far. A non-zero value means a slide is in progress; it
     * starts at 0.1 and is reset to 0 when the slide ends.
     */
    private float mGuideSlidDistance;

    // mark switch variable
    private boolean mDragging;
    /**
     * Becomes true as soon as any text line has been drawn.
     */
    private boolean mBookReadable;
    private boolean mStoppingAutoScroll;
    private boolean mAutoScroll;
    private boolean mDraggingAutoScroll;
    /**
     * When true, the title and author page is drawn instead of text. It acts as a page before the
     * document's first page, entered by turning back and left by turning forward.
     */
    private boolean needShowStartupPage;

    // dragRedraw page handler.
    private float mDraggingBitmapX;
    /**
     * 1 means forward (next page) and 0 means backward. turnPageByDirection and
     * turningReadingGuide treat any non-zero value as forward.
     */
    private int mTurningPageDirection;
    /**
     * Direction in effect when the current drag began; slideSmoothly compares the final direction
     * against it.
     */
    private int mStartDraggingDirection;
    /**
     * True while a page-slide animation is running. autoSlideDraw clears it once the page has
     * arrived.
     */
    private boolean mAutoSlide;
    /**
     * Each slide frame moves the page by the remaining distance divided by this value, so the page
     * eases out by halving the gap on each frame.
     */
    private static float DIVIDER = 2.0f;

    // bitmap graphic properties
    private int mDragPageShadowWidth;
    /**
     * Nine-patch shadow stretched along the edge of the moving page, mDragPageShadowWidth pixels
     * wide.
     */
    private NinePatchDrawable mDragPageShadow;
    private android.widget.TextView bookNameTextView;

    // --------------------------------------------------------------------------------
    // constructor
    // --------------------------------------------------------------------------------

    public ReadingBoard(Context context, AttributeSet attrs) throws Exception {
        // The cast below makes the host context required to be an MbookReaderActivity; any other
        // context fails with a ClassCastException.
        super(context, attrs);       
        mReaderActivity = (MbookReaderActivity) getContext();
        mAutoScrollGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);        
        Resources resources = getResources();
        mStatusBarHeight = resources.getDimensionPixelSize(R.dimen.reading_board_status_bar_height);
        mCanvasPaddingLeft = resources.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_left);
        mCanvasPaddingTop = resources.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_top);
        mCanvasPaddingBottom = resources.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_bottom);

        // set text size first.
        mPaint.setTextSize(mReaderActivity.mSetting.textSize);
        // set custom font. 
        if((cn.weldavo.android.utils.StringUtil.isNotBlank(mReaderActivity.mSetting.customizeFontName))) {
            // The configured name is appended directly to the fonts directory path; this code adds
            // no separator.
            File fontFile = new File(cn.weldavo.android.utils.Paths.getFontsDirectoryPath() + mReaderActivity.mSetting.customizeFontName);
            if((fontFile.exists())) {
                // If the font file cannot be turned into a typeface, the exception is swallowed
                // and the paint keeps its default typeface.
                try {
                     Typeface tFace = Typeface.createFromFile(fontFile);
                     mPaint.setTypeface(tFace);
                } catch(Exception e) {
                }
            }
        }

        // getDimension returns a float, which the cast truncates to whole pixels.
        mDragPageShadowWidth = (int) resources.getDimension(R.dimen.reading_board_page_shadow_width);
        mDragPageShadow = (NinePatchDrawable) resources.getDrawable(R.drawable.reading_board_page_shadow);
    }

    // --------------------------------------------------------------------------------
    // public method
    // --------------------------------------------------------------------------------

    /**
     * start reading doc.
     * 
     * @param doc document type object.
     */
    public void setDocument(Document doc) {
        // get screen size.
        Display display = ((WindowManager) mReaderActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // init  mRenderWidth and mRenderHeigth.
        mRenderWidth = display.getWidth() - mCanvasPaddingLeft * 2;
        // The text area is the display size minus the left padding twice (left and right treated
        // as equal), the top and bottom padding and the status bar. Example: a 480x800 display
        // with left 10, top 20, bottom 10 and status bar 30 gives 460x740.
        mRenderHeight = display.getHeight() - mCanvasPaddingTop - mCanvasPaddingBottom - mStatusBarHeight;
        // From here on the object returned by initDocument is used, not the argument itself.
        mDoc = doc.initDocument(mRenderWidth, mRenderHeight, mPaint);
        
        // execute startup progress.
        AsyncTask<Void, Void, Integer> ayncTask = new AsyncTask<Void, Void, Integer>() {
            ProgressDialog dialog;
            @Override
            protected void onPreExecute() {
                // The last argument makes the dialog cancelable by the user.
                dialog = ProgressDialog.show(mReaderActivity, null, "正在努力处理中...", false, true);
            }
            @Override
            protected Integer doInBackground(Void... params) {
                // Polls every 100 ms until the document is ready to read. Result 1 means ready, 0
                // means the document stopped asking to wait, and 2 means it gave up after 40 polls
                // with zero chapters (at least 4 seconds of sleeps). Polls that find chapters do
                // not count toward the 40.
                int processDocWarnTimes = 0;
                while(!mDoc.watchingToRead()) {
                    if(mDoc.isAlwayWaitProcess()) {
                        if(0 == mDoc.getChapterCount()) {
                            processDocWarnTimes ++;
                            if(processDocWarnTimes == 40) {
                                return 2;
                            }
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {}
                    } else {
                        return 0;
                    }
                }
                return 1;
            }
            @Override
            protected void onPostExecute(Integer result) {
                dialog.cancel();
                switch(result) {
                case 1 :
                    // needShowStartupPage was already set from canRead after execute, so this
                    // first forward turn either just leaves the startup page or moves the document
                    // to its next page.
                    if(turnNextPage()) {
                        recentDrewReadingGuide = false;
                        needShowStartupPage = false;
                        forceRedraw(false);
                    }
                    break;
                case 2 :
                    // Shows a failure toast and closes the reader; result 0 needs no action here.
                    mReaderActivity.mApp.showToastMsg("阅读失败，无法处理书籍内容");
                    mReaderActivity.finish();
                    break;
                }
            }
        };
        ayncTask.execute(null, null, null);
        // This runs on the UI thread straight after execute, before onPostExecute, which is posted
        // to the same thread.
        needShowStartupPage = mDoc.canRead();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Ignores the first layout (old width 0) and changes of height alone. Only a change in
        // width, such as a rotation, re-lays out the document.
        if((0 == oldw) || (w == oldw)) {
            return;
        }
        super.onSizeChanged(w, h, oldw, oldh);
        // get screen size.
        Display display = ((WindowManager) mReaderActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // init  mRenderWidth and mRenderHeigth.
        mRenderWidth = display.getWidth() - mCanvasPaddingLeft * 2;
        mRenderHeight = display.getHeight() - mCanvasPaddingTop - mCanvasPaddingBottom - mStatusBarHeight;
        // The guide is switched off so that the rebuilt page is drawn as plain text.
        mReaderActivity.mSetting.currentNeedShowReadingGuide = false;
        mDoc.switchOrientation(mRenderWidth, mRenderHeight);
        // The old bitmaps are recycled before new ones are allocated at the new size, and
        // resetPageBitmapDrawable renders the current page into the new ones at once.
        mMainPageBitmap.recycle();
        mBackupPageBitmap.recycle();
        resetPageBitmapDrawable(w, h);
        // The auto-scroll rects are rebuilt for the new size; the sub-rect starts with zero
        // height.
        mAutoScrollRect = new Rect(0, 0, w, h);
        mAutoScrollSubRect = new Rect(0, 0, w, 0);
        System.gc();
    }

    /**
     * adjust reading progress.
     * 
     * @param percentage the percentage of book, eg. 12.21 means read 12.21% on this book.
     * @return is successful adjust.
     */
    public boolean adjustReadingProgress(float percentage) {
        // Cleared before the jump, so even a failed jump leaves the startup page turned off,
        // without a redraw.
        needShowStartupPage = false;
        if(mDoc.adjustReadingProgress(percentage)) {
            mReaderActivity.mSetting.currentNeedShowReadingGuide = false;
            forceRedraw(false);
        } else {
            return false;
        }
        return true;
    }

    public void adjustReadingProgress(long beginPosition, int chapterIndex) {
        needShowStartupPage = false;
        if(mDoc.adjustReadingProgress(beginPosition, chapterIndex)) {
            recentDrewReadingGuide = false;
            needShowStartupPage = false;
            forceRedraw(false);
        }
    }

    /**
     * calculate the reading percentage.
     * the percentage eg. 12.21 means read 12.21% on this book.
     * 
     * @return read percentage currently.
     */
    public float calculateReadingProgress() {
        float percentage;
        // The startup page reports 0. Any document value above 100 is clamped to 100 (100.4
        // becomes 100); no lower clamp is applied.
        if (needShowStartupPage) {
            percentage = 0.0f;
        } else {
            percentage = mDoc.calculateReadingProgress();
            if (percentage > 100) {
                percentage = 100.0f;
            }
        }
        return percentage;
    }

    public boolean adjustTextSize(int adjustSize) {
        // Shrinking is refused at size 10 or below and growing at 60 or above. Only the current
        // size is tested, not the result, so size 11 with an adjustment of -5 is accepted and
        // becomes 6.
        if(((mReaderActivity.mSetting.textSize > 10) || (adjustSize >= 0)) && ((mReaderActivity.mSetting.textSize < 60) || (adjustSize <= 0))) {
            setTextSize(mReaderActivity.mSetting.textSize + adjustSize);
            mReaderActivity.mSetting.currentNeedShowReadingGuide = false;
            forceRedraw(false);
        } else {
            return false;
        }
        return true;
    }
    
    public void setTextSize(int textSize) {
        mReaderActivity.mSetting.textSize = textSize;
        // The setting is always stored, but the paint and the document re-layout change only when
        // the size actually differs.
        if (mPaint.getTextSize() != textSize) {
            mPaint.setTextSize(textSize);
            mDoc.onResetTextSize();
        }
    }

    private void resetPageBitmapDrawable(int width, int height) {
        // RGB_565 has no alpha channel and uses 2 bytes per pixel, which halves the memory of a
        // full-screen page compared with ARGB_8888.
        this.mBackupPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        this.mMainPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mDrawableCanvas = new Canvas();
        // Renders the current page at once. The first copy into the backup bitmap copies a blank
        // main bitmap.
        drawCurrentPageContent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmaps are created lazily at the size of the first canvas; until then
        // drawCurrentPageContent does nothing. The branches below are tried in order, so auto
        // scroll takes priority over every other mode.
        if (mBackupPageBitmap == null) {
            resetPageBitmapDrawable(canvas.getWidth(), canvas.getHeight());
        }
        if (mAutoScroll) {
            drawAutoScroll(canvas);
        } else if (mStoppingAutoScroll) {
            drawStoppingAutoScroll(canvas);
        } else if (mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            slideDrawReadingGuide(canvas);
        } else if (!mReaderActivity.mSetting.turnReadingPageEffect || recentDrewReadingGuide) {
            canvas.drawBitmap(mMainPageBitmap, 0, 0, null);
            // Cleared here so the next redraw can slide again.
            recentDrewReadingGuide = false;
        } else {
            drawSmoothSlidePage(canvas);
        }
    }

    private void drawCurrentPageContent() {
        // Does nothing until onDraw has created the bitmaps.
        if (mBackupPageBitmap != null) {
            mPaint.getFontMetrics(mFontMetrics);
            // The main page is copied into the backup before it is overwritten, so the backup
            // holds the previously shown page. Slides and auto scroll depend on this order.
            mDrawableCanvas.setBitmap(mBackupPageBitmap);
            mDrawableCanvas.drawBitmap(mMainPageBitmap, 0, 0, null);
            mDrawableCanvas.setBitmap(mMainPageBitmap);
            // draw read board background.
            if (mReaderActivity.mSetting.isNightMode) {
                // Night mode uses fixed dark background and text colors and passes the text color
                // on to the activity.
                mDrawableCanvas.drawColor(0xFF161616);
                mPaint.setColor(0xFF434343);
                mReaderActivity.onChangeColorScheme(0xFF434343);
            } else {
                // The Rect is borrowed from a pool and returned after use.
                Rect rect = RectObjectPool.getObject();
                getDrawingRect(rect);
                // mColorScheme must already be set when not in night mode, since its drawable
                // paints the background.
                Drawable bgDrawable = mColorScheme.getReadingDrawable(getResources(), mDrawableCanvas.getWidth(), mDrawableCanvas.getHeight());
                bgDrawable.setBounds(rect);
                bgDrawable.draw(mDrawableCanvas);
                RectObjectPool.freeObject(rect);
                mPaint.setColor(mColorScheme.getTextColor());
                mReaderActivity.onChangeColorScheme(mColorScheme.getTextColor());
            }
            if (!needShowStartupPage) {
                mDrawableCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                // The ascent is negative, so translating by minus the ascent puts baseline y=0 one
                // ascent below the top padding. lineHeight below is therefore the baseline of each
                // line, despite the comment.
                mDrawableCanvas.translate(mCanvasPaddingLeft, mCanvasPaddingTop - mFontMetrics.ascent);
                float lineHeight = 0; // the beginning top position of the line.
                // Must run before the getNextLine loop so that lines are read from the start of
                // the current page.
                mDoc.prepareGetLines();
                float textHeight = mDoc.getTextHeight();
                byte lineProperty;
                StringBuilder sb = MiscUtil.getThreadSafeStringBuilder();
                // The loop ends when getNextLine returns a property byte of 0; any other value
                // means sb holds a line.
                while ((lineProperty = mDoc.getNextLine(sb)) != 0) {
                    mBookReadable = true;
                    // flag 2: justified line, flag 4: paragraph end.
                    if ((lineProperty & 2) > 0) {
                        // Justified lines get explicit per-character positions stretched to
                        // mRenderWidth; all other lines are drawn as plain text.
                        LayoutUtil.layoutTextJustified(sb, mRenderWidth, mPaint, 0, lineHeight, mLayoutPositions);
                        mDrawableCanvas.drawPosText(sb.toString(), mLayoutPositions, mPaint);
                    } else {
                        mDrawableCanvas.drawText(sb, 0, sb.length(), 0, lineHeight, mPaint);
                    }
                    // sb is reused for the next line, so it is emptied after each draw.
                    sb.delete(0, sb.length());
                    // Example: with text height 30, line spacing 6 and paragraph spacing 15, the
                    // next baseline is 36 pixels lower, or 45 after a paragraph end.
                    lineHeight += textHeight;
                    if ((lineProperty & 4) > 0) {
                        lineHeight += mReaderActivity.mSetting.paragraphSpacing;
                    } else {
                        lineHeight += mReaderActivity.mSetting.lineSpacing;
                    }
                }
                // calculate in page position.
                mDoc.calculatePagePosition();
                // redraw status bar.
                mReaderActivity.redrawStatusBar(mDoc.getBookPromptInfo(), calculateReadingProgress());
                // Undoes the translate so that later drawing on the shared canvas starts from the
                // origin.
                mDrawableCanvas.restore();
            } else {
                drawBookStartupBitmap();
            }
            // The guide flag is recomputed on every render, which is also how a redraw moves the
            // guide forward or back.
            mReaderActivity.mSetting.currentNeedShowReadingGuide = turningReadingGuide();
        }
    }

    private void resetStartupInfoPage() {
        // The view is looked up, and given its typeface and book name, only once; the text color
        // is reapplied on every call so that scheme changes reach it.
        if (this.bookNameTextView == null) {
            this.bookNameTextView = (TextView) mReaderActivity.findViewById(R.id.bookNameStartupView);
            Typeface typeFace = mPaint.getTypeface();
            if(typeFace != null) {
                bookNameTextView.setTypeface(typeFace);
            }
            this.bookNameTextView.setText(this.mReaderActivity.getBookCase().bookName);
        }
        this.bookNameTextView.setTextColor(mColorScheme.getTextColor());
    }
    
    public void drawBookStartupBitmap() {
        if (this.bookNameTextView == null) {
            resetStartupInfoPage();
        }
        // book name
        float left = (mDrawableCanvas.getWidth() - this.bookNameTextView.getWidth()) / 2;
        float top = (int) (mDrawableCanvas.getHeight() * 0.2);
        mDrawableCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        mDrawableCanvas.translate(left, top);
        // Draws the TextView directly onto the page bitmap, so the title becomes part of the page
        // image.
        this.bookNameTextView.draw(mDrawableCanvas);
        mDrawableCanvas.restore();
        // book author.
        mPaint.setTextSize(this.bookNameTextView.getTextSize() - 4);
        String authorStr = "作者：" + this.mReaderActivity.getBookCase().author;
        Rect rect = RectObjectPool.getObject();
        // Width is measured from the text bounds in order to center the author line.
        mPaint.getTextBounds(authorStr, 0, authorStr.length(), rect);
        float authorWidth = rect.right - rect.left;
        RectObjectPool.freeObject(rect);
        // The author baseline sits at 80% of the canvas height.
        top = mDrawableCanvas.getHeight() * 0.8f;
        left = (mDrawableCanvas.getWidth() - authorWidth) / 2;
        mDrawableCanvas.drawText(authorStr, left, top, mPaint);
        mPaint.setTextSize(mReaderActivity.mSetting.textSize);
    }
    

    /**
     * Prepares the reading guide bitmaps and moves to the next guide by the turning direction.
     * 
     * @return whether the reading guide still needs to be shown.
     */
    public boolean turningReadingGuide() {
        if (mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            // The guide bitmaps are decoded only once, and each one's position centers it on the
            // canvas.
            if (readingGuideBitmaps == null) {
                int[] readingGuideRes = new int[] { R.drawable.reading_guide_0, R.drawable.reading_guide_1, R.drawable.reading_guide_2,
                        R.drawable.reading_guide_3 };
                readingGuideBitmapsLeftPos = new float[readingGuideRes.length];
                readingGuideBitmapsTopPos = new float[readingGuideRes.length];
                readingGuideBitmaps = new Bitmap[readingGuideRes.length];
                for (int i = 0; i < readingGuideRes.length; i++) {
                    readingGuideBitmaps[i] = BitmapFactory.decodeResource(getResources(), readingGuideRes[i]);
                    // get bitmap show guide position.
                    readingGuideBitmapsLeftPos[i] = (mDrawableCanvas.getWidth() - readingGuideBitmaps[i].getWidth()) / 2;
                    readingGuideBitmapsTopPos[i] = (mDrawableCanvas.getHeight() - readingGuideBitmaps[i].getHeight()) / 2;
                }
            }
            // Until a guide image has been drawn, the current guide keeps showing and the index
            // does not move.
            if (!recentDrewReadingGuide) {
                return true;
            }
            // Forward turns step to the next guide and end the guide (return false) after the last
            // one; backward turns step back and end it before the first one.
            if (mTurningPageDirection != 0) {
                if ((nowShowedGuideIndex + 1) == readingGuideBitmaps.length) {
                    return false;
                }
                nowShowedGuideIndex++;
            } else {
                if (nowShowedGuideIndex == 0) {
                    return false;
                }
                nowShowedGuideIndex--;
            }
            // A small non-zero start makes slideDrawReadingGuide take its animated branch on the
            // next draw.
            mGuideSlidDistance = 0.1f;
            return true;
        } else {
            return false;
        }
    }

    private void slideDrawReadingGuide(Canvas canvas) {
        // draw current page bitmap every time.
        canvas.drawBitmap(mMainPageBitmap, 0, 0, null);
        // Dims the page under the guide with black at alpha 136 of 255.
        canvas.drawARGB(136, 0, 0, 0); // alpha : 0x88
        if (recentDrewReadingGuide && (mGuideSlidDistance != 0)) {
            int nowIndex, unknownIndex;
            float drawNowGuideDrawLeft, drawUnknowGuideDrawLeft;
            // draw now guide position and unknow guide position.
            if (mTurningPageDirection == 0) {
                nowIndex = this.nowShowedGuideIndex;
                unknownIndex = this.nowShowedGuideIndex + 1;
                // The two targets are how far each image must slide before the slide ends; the
                // loop stops once the distance reaches both.
                drawUnknowGuideDrawLeft = canvas.getWidth() - readingGuideBitmapsLeftPos[unknownIndex];
                drawNowGuideDrawLeft = canvas.getWidth();
            } else {
                nowIndex = this.nowShowedGuideIndex - 1;
                unknownIndex = this.nowShowedGuideIndex;
                drawNowGuideDrawLeft = canvas.getWidth() - readingGuideBitmapsLeftPos[nowIndex];
                drawUnknowGuideDrawLeft = canvas.getWidth();
            }
            // The step is a fixed fraction, one sixth, of the target, so the slide moves at
            // constant speed. Example: width 480 and left position 40 forward give targets 440 and
            // 480 and steps of 80, so 0.1 + 6×80 = 480.1 ends it after six frames.
            float divider = (drawUnknowGuideDrawLeft < 6) ? (drawUnknowGuideDrawLeft / 2) : 6;
            mGuideSlidDistance += drawUnknowGuideDrawLeft / divider;
            float nowGuideDrawLeft, unknownGuideDrawLeft;
            if (mTurningPageDirection == 0) {
                // Backward: the incoming guide starts off the left edge and moves right until
                // clamped at its centered position, while the outgoing one moves right from the
                // center.
                nowGuideDrawLeft = -(canvas.getWidth() - readingGuideBitmapsLeftPos[nowIndex]) + mGuideSlidDistance;
                if (nowGuideDrawLeft > readingGuideBitmapsLeftPos[nowIndex]) {
                    nowGuideDrawLeft = readingGuideBitmapsLeftPos[nowIndex];
                }
                unknownGuideDrawLeft = readingGuideBitmapsLeftPos[unknownIndex] + mGuideSlidDistance;
            } else {
                // Forward: the outgoing guide moves left from the center, while the incoming one
                // starts one canvas width to the right and is clamped at its centered position.
                nowGuideDrawLeft = readingGuideBitmapsLeftPos[nowIndex] - mGuideSlidDistance;
                unknownGuideDrawLeft = canvas.getWidth() + readingGuideBitmapsLeftPos[unknownIndex] - mGuideSlidDistance;
                if (unknownGuideDrawLeft < readingGuideBitmapsLeftPos[unknownIndex]) {
                    unknownGuideDrawLeft = readingGuideBitmapsLeftPos[unknownIndex];
                }
            }
            canvas.drawBitmap(readingGuideBitmaps[nowIndex], nowGuideDrawLeft, readingGuideBitmapsTopPos[nowIndex], null);
            canvas.drawBitmap(readingGuideBitmaps[unknownIndex], unknownGuideDrawLeft, readingGuideBitmapsTopPos[unknownIndex], null);
            // draw pagination stat bitmap.
            drawGuidePaginationBitmap(canvas);
            // Resetting to 0 sends the next draw to the static branch; otherwise another frame is
            // requested.
            if ((mGuideSlidDistance >= drawNowGuideDrawLeft) && (mGuideSlidDistance >= drawUnknowGuideDrawLeft)) {
                // slide draw over reset mGuideSlidDistance to zero.
                mGuideSlidDistance = 0;
            } else {
                this.invalidate();
            }
        } else {
            // Static branch: draws the current guide centered and records that a guide has been
            // shown.
            canvas.drawBitmap(readingGuideBitmaps[nowShowedGuideIndex], readingGuideBitmapsLeftPos[nowShowedGuideIndex], readingGuideBitmapsTopPos[nowShowedGuideIndex], null);
            drawGuidePaginationBitmap(canvas);
            recentDrewReadingGuide = true;
        }
    }

    private void drawGuidePaginationBitmap(Canvas canvas) {
        // Both indicator bitmaps are decoded on each call and recycled before returning.
        Bitmap pointerFocusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_indicator);
        Bitmap pointerFocusedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_indicator_focused);
        // One dot is drawn per guide in a row centered horizontally using the focused dot's width,
        // at 90% of the canvas height; the current guide uses the focused image.
        float left = (mDrawableCanvas.getWidth() - pointerFocusedBitmap.getWidth() * readingGuideBitmaps.length) / 2;
        float top = (mDrawableCanvas.getHeight() * 0.9f);
        for (int i = 0; i < readingGuideBitmaps.length; i++) {
            canvas.drawBitmap((nowShowedGuideIndex == i) ? pointerFocusedBitmap : pointerFocusBitmap, left, top, null);
            left += pointerFocusedBitmap.getWidth();
        }
        pointerFocusBitmap.recycle();
        pointerFocusedBitmap.recycle();
    }

    public boolean setColorScheme(ColorScheme colorScheme, boolean needRedraw) {
        boolean setSuccess = false;
        // Compares by reference, so passing the same object is a no-op. true is returned only when
        // the scheme changed and a redraw was requested.
        if(mColorScheme != colorScheme) {
            mColorScheme = colorScheme;
            mPaint.setColor(colorScheme.getTextColor());
            // The startup title view is refreshed only if it has already been created.
            if(null != this.bookNameTextView) {
                resetStartupInfoPage();
            }
            if(needRedraw) {
                mReaderActivity.mSetting.currentNeedShowReadingGuide = false;
                forceRedraw(false);
                setSuccess = true;
            }
        }
        return setSuccess;
    }

    public boolean isNightMode() {
        return mReaderActivity.mSetting.isNightMode;
    }

    public void toggleNightMode(boolean needRedraw) {
        // convert mode
        mReaderActivity.mSetting.isNightMode = !mReaderActivity.mSetting.isNightMode;
        if (needRedraw) {
            // The guide is turned off so the redraw shows the page in the new mode.
            mReaderActivity.mSetting.currentNeedShowReadingGuide = false;
            forceRedraw(false);
        }
    }
    
    /**
     * Turning to the previous page. If turned to the previous page successful return true.
     * 
     * @return is turned previous page success.
     */
    public boolean turnPreviousPage() {
        boolean turnSuccess = true;
        // The direction is recorded even while the guide is shown, because the redraw that follows
        // uses it in turningReadingGuide to pick the next guide.
        this.mTurningPageDirection = 0;
        // While the guide is shown the document is not moved and true is returned, so the caller's
        // redraw steps the guide instead.
        if(!mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            if (mDoc.turnPreviousPage()) {
            	mReaderActivity.mReadingStat.appendTimeMillis();
            } else if(!mDoc.hasPreviousChapter()) {
                if(!needShowStartupPage) {
                    needShowStartupPage = true;
                } else {
                    turnSuccess = false;
                }
            } else {
                turnSuccess = false;
            }
        }
        return turnSuccess;
    }

    /**
     * Turning to the next page. If turned to the next page successful return true.
     * 
     * @return is turned next page success.
     */
    public boolean turnNextPage() {
        boolean turnSuccess = true;
        this.mTurningPageDirection = 1;
        if(!mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            // Leaving the startup page does not move the document and records no statistics.
            if(needShowStartupPage) {
            	needShowStartupPage = false;
            } else if (mDoc.turnNextPage()) {
            	// Statistics use the character count of the page just turned to.
            	mReaderActivity.mReadingStat.appendReadWordAmount(mDoc.getCharCountOfCurPage());
            	mReaderActivity.mReadingStat.appendTimeMillis();
            	mReaderActivity.mReadingStat.appendTurnPageAmount();
            } else {
                turnSuccess = false;
            }
        }
        return turnSuccess;
    }

    public boolean turnPageByDirection() {
        // Any non-zero direction counts as forward.
        return (mTurningPageDirection == 0) ? turnPreviousPage() : turnNextPage();
    }

    public boolean turnPreviousPageAndRedraw() {
        if (turnPreviousPage()) {
            // Asks for the slide effect, which forceRedraw still skips when effects are off or the
            // guide is shown.
            forceRedraw(true);
            return true;
        } else {
            return false;
        }
    }

    public boolean turnNextPageAndRedraw() {
        if (turnNextPage()) {
            forceRedraw(true);
            return true;
        } else {
            return false;
        }
    }

    public boolean turnNextChapter() {
        boolean isTurnSuccess = true;
        // From the startup page, moving to the next chapter only leaves the startup page and
        // redraws the current document page.
        if(needShowStartupPage && turnNextPage()) {
            forceRedraw(false);
        } else if(!mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            if (mDoc.turnNextChapter()) {
            	mReaderActivity.mReadingStat.appendTurnPageAmount();
            	mReaderActivity.mReadingStat.appendTimeMillis();
                forceRedraw(false);
            } else {
                isTurnSuccess = false;
            }
        }
        return isTurnSuccess;
    }

    public boolean turnPreviousChapter() {
        boolean isTurnSuccess = true;
        if(!mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            if (mDoc.turnPreviousChapter()) {
            	mReaderActivity.mReadingStat.appendTimeMillis();
                // Clears the startup page, since the document now shows a real chapter page.
                needShowStartupPage = false;
                forceRedraw(false);
            } else {
                isTurnSuccess = false;
            }
        }
        return isTurnSuccess;
    }

    public boolean hasNextChapter() {
        return mDoc.hasNextChapter();
    }

    public boolean hasPreviousChapter() {
        return mDoc.hasPreviousChapter();
    }

    public cn.weldavo.android.pojo.BookChapter getCurrentReadingChapter() {
        return mDoc.getCurrentReadingChapter();
    }

    public List<cn.weldavo.android.pojo.BookChapter> getDocChapterList() {
        return mDoc.getChapterList();
    }

    public void mergeAdditionalChapter(List<cn.weldavo.android.pojo.BookChapter> additionalChapterList) {
        mDoc.mergeAdditionalChapter(additionalChapterList);
    }

    /**
     * Force redraw current page view contents.
     * 
     * @param needPageEffect is need turning page effect when need.
     */
    public void forceRedraw(boolean needPageEffect) {
        // A slide starts only when requested, enabled in settings and no guide is shown; its start
        // offset comes from the current direction.
        if (needPageEffect && (mReaderActivity.mSetting.turnReadingPageEffect) && !mReaderActivity.mSetting.currentNeedShowReadingGuide) {
            this.mAutoSlide = true;
            resetDraggingBitmapX();
        }
        // Renders first, then invalidates, so onDraw composites the fresh bitmaps.
        drawCurrentPageContent();
        invalidate();
    }

    public boolean isDragging() {
        return this.mDragging;
    }

    public void changeTurningPageDirection(int pageDirection) {
        this.mTurningPageDirection = pageDirection;
    }

    public void startDragging() {
        // Re-rendering here copies the page on screen into the backup bitmap. While the offset is
        // 0, staticDragDraw shows that backup.
        mDragging = true;
        drawCurrentPageContent();
        resetDraggingBitmapX();
        // Remembered so that slideSmoothly can tell whether the drag was reversed.
        this.mStartDraggingDirection = mTurningPageDirection;
    }

    private void resetDraggingBitmapX() {
        // Forward slides start with the old page covering the screen (0) and move it off to the
        // left; backward slides start with the new page fully off-screen (minus the width) and
        // bring it in to 0.
        this.mDraggingBitmapX = (mTurningPageDirection == 1) ? 0 : -mDrawableCanvas.getWidth();
    }

    public void dragRedraw(float pixels) {
        // The sign of pixels is ignored; the direction decides which way the page moves. Example:
        // width 480 forward at -470 with a 20-pixel move gives -490, clamped to -480.
        float ticks = Math.abs(pixels);
        if (mTurningPageDirection == 1) {
            mDraggingBitmapX -= ticks;
            if (mDraggingBitmapX < -mDrawableCanvas.getWidth()) {
                mDraggingBitmapX = -mDrawableCanvas.getWidth();
            }
        } else {
            mDraggingBitmapX += ticks;
            if (mDraggingBitmapX > 0) {
                mDraggingBitmapX = 0;
            }
        }
        invalidate();
    }

    public void slideSmoothly(float flickVelocityX) {
        // A positive (rightward) flick means the previous page and a negative one the next page.
        // With no velocity a 20% threshold decides. Example: width 480 forward, |x| above 96 keeps
        // going forward and -50 falls back.
        mDragging = false;
        mAutoSlide = true;
        if (flickVelocityX > 0) {
            mTurningPageDirection = 0;
        } else if (flickVelocityX < 0) {
            mTurningPageDirection = 1;
        } else {
            if (mStartDraggingDirection == 1) {
                mTurningPageDirection = (Math.abs(mDraggingBitmapX) > (mDrawableCanvas.getWidth() * 0.2)) ? 1 : 0;
            } else {
                mTurningPageDirection = ((mDrawableCanvas.getWidth() - Math.abs(mDraggingBitmapX)) > (mDrawableCanvas.getWidth() * 0.2)) ? 0
                        : 1;
            }
        }
        // When the final direction differs from the starting one, the document is turned once in
        // the final direction and re-rendered, so the main bitmap is the page the slide lands on.
        if (mStartDraggingDirection != mTurningPageDirection) {
            turnPageByDirection();
            this.drawCurrentPageContent();
        }
        invalidate();
    }

    private void drawSmoothSlidePage(Canvas canvas) {
        if (mAutoSlide) {
            mAutoSlide = autoSlideDraw(canvas);
            // Once the slide finishes the offset is reset to 0, so later static draws show a whole
            // page.
            if (!mAutoSlide) {
                mDraggingBitmapX = 0;
            }
        } else {
            staticDragDraw(canvas);
        }
    }

    private boolean autoSlideDraw(Canvas canvas) {
        float ticks;
        if (mTurningPageDirection == 1) {
            // The remaining distance is halved on each frame; below 2 pixels the divisor becomes
            // ticks/2, so the step is exactly 2. Example: width 480 from 0 moves to -240, then
            // -360, -420 and so on.
            ticks = canvas.getWidth() + this.mDraggingBitmapX;
            ticks /= (ticks < DIVIDER) ? (ticks / 2) : DIVIDER;
            mDraggingBitmapX -= ticks;
            canvas.drawBitmap(this.mMainPageBitmap, 0, 0, null);
            if (mDraggingBitmapX > -canvas.getWidth()) {
                // Forward: the old page (backup) slides left over the new page (main) with the
                // shadow on its right edge.
                canvas.drawBitmap(this.mBackupPageBitmap, mDraggingBitmapX, 0, null);
                showPageShadow(canvas);
                invalidate();
                return true;
            } else {
                // Returning false ends the slide and clears mAutoSlide in drawSmoothSlidePage.
                return false;
            }
        } else {
            // Backward: the same halving brings the new page (main) in from the left over the old
            // page (backup) until the offset reaches 0.
            ticks = Math.abs(mDraggingBitmapX);
            ticks /= (ticks < DIVIDER) ? (ticks / 2) : DIVIDER;
            mDraggingBitmapX += ticks;
            if (mDraggingBitmapX < 0) {
                canvas.drawBitmap(this.mBackupPageBitmap, 0, 0, null);
                canvas.drawBitmap(this.mMainPageBitmap, mDraggingBitmapX, 0, null);
                showPageShadow(canvas);
                invalidate();
                return true;
            } else {
                canvas.drawBitmap(this.mMainPageBitmap, 0, 0, null);
                return false;
            }
        }
    }

    private void staticDragDraw(Canvas canvas) {
        // At offset 0 a drag shows the backup (the page shown before the drag re-render);
        // otherwise the main page is shown.
        if (mDraggingBitmapX == 0) {
            canvas.drawBitmap((mDragging) ? this.mBackupPageBitmap : this.mMainPageBitmap, 0, 0, null);
        } else {
            // Forward drags move the backup over the main page; backward drags move the main page
            // over the backup, and the shadow is drawn only once the page has moved.
            if (this.mStartDraggingDirection == 1) {
                if (mDraggingBitmapX < 0) {
                    canvas.drawBitmap(this.mMainPageBitmap, 0, 0, null);
                    showPageShadow(canvas);
                }
                canvas.drawBitmap(this.mBackupPageBitmap, mDraggingBitmapX, 0, null);
            } else {
                canvas.drawBitmap(this.mBackupPageBitmap, 0, 0, null);
                if (mDraggingBitmapX > -canvas.getWidth()) {
                    canvas.drawBitmap(this.mMainPageBitmap, mDraggingBitmapX, 0, null);
                    showPageShadow(canvas);
                }
            }
        }
    }

    private void showPageShadow(Canvas canvas) {
        // The moving page's right edge is at width + x, that is width - |x| for both directions,
        // so the shadow strip starts exactly at that edge.
        int left = (int) (canvas.getWidth() - Math.abs(mDraggingBitmapX));
        mDragPageShadow.setBounds(left, 0, left + mDragPageShadowWidth, canvas.getHeight());
        mDragPageShadow.draw(canvas);
    }

    public boolean isAutoScrolling() {
        return mAutoScroll;
    }

    /**
     * 切换自动滚屏状态。
     * 
     * @return 当前是否为自动滚屏状态。
     */
    public boolean toggleAutoScroll() {
        if (!mAutoScroll) {
            // Starting advances one page, so the render leaves the old page in the backup and the
            // next page in main. The scroll line then moves down, showing main above it and backup
            // below.
            mReaderActivity.mSetting.currentNeedShowReadingGuide = false;
            if (turnNextPage()) {
                drawCurrentPageContent();
                mAutoScroll = true;
                if(this.mAutoScrollRect != null) {
                    mAutoScrollRect.top = 0;
                }
                // The first frame arrives after one speed delay. At the end of the book
                // turnNextPage fails and auto scroll does not start, so false is returned.
                mAutoScrollHandler.sendEmptyMessageDelayed(0, mReaderActivity.mSetting.autoScrollSpeed);
            }
            // show display guide.
            if(!this.alreadyShowAutoScrollGuide) {
                final View scrollImgTipsView = mReaderActivity.findViewById(R.id.autoScrollImgTips);
                mReaderActivity.fadeInAnimation(scrollImgTipsView);
                scrollImgTipsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(scrollImgTipsView.getVisibility() == View.VISIBLE) {
                            mReaderActivity.fadeOutAnimation(scrollImgTipsView);
                        }
                    }
                }, 2000);
                this.alreadyShowAutoScrollGuide = true;
            }
        } else {
            // Stopping removes pending ticks and starts the stopping animation, which raises the
            // line back to the top.
            mAutoScroll = false;
            // stop auto scroll.
            mAutoScrollHandler.removeMessages(0);
            mStoppingAutoScroll = true;
            invalidate();
            if(this.alreadyShowAutoScrollGuide) {
                mReaderActivity.findViewById(R.id.autoScrollImgTips).setVisibility(View.GONE);
            }
        }
        return mAutoScroll;
    }
    
    public void adjustAutoScrollingSpeed(int times) {
        // times is added to the delay, so negative values speed up. Going past either bound clamps
        // to 6 ms with 4 pixels or 80 ms with 1 pixel, and no arrow sign is set.
        if(mReaderActivity.mSetting.autoScrollSpeed + times < FASTEST_AUTO_SCROLL_SPEED) {
            mReaderActivity.mSetting.autoScrollSpeed = FASTEST_AUTO_SCROLL_SPEED;
            mReaderActivity.mSetting.autoScrollSpeedPixels = 4;
        } else if(mReaderActivity.mSetting.autoScrollSpeed + times > SLOWEST_AUTO_SCROLL_SPEED) {
            mReaderActivity.mSetting.autoScrollSpeed = SLOWEST_AUTO_SCROLL_SPEED;
            mReaderActivity.mSetting.autoScrollSpeedPixels = 1;
        } else {
            // Within range the arrows show the change for one frame: down arrows when speeding up,
            // up arrows when slowing down.
            mDrawAutoScrollAdjustSpeedSign = (times < 0) ? 2 : 1;
            mReaderActivity.mSetting.autoScrollSpeed += times;
            // The pixels moved per frame are chosen from delay tiers; for example a 40 ms delay
            // gives 4 pixels per frame.
            if(mReaderActivity.mSetting.autoScrollSpeed <= 80) {
                mReaderActivity.mSetting.autoScrollSpeedPixels = 4;
            } else if (mReaderActivity.mSetting.autoScrollSpeed <= 120) {
                mReaderActivity.mSetting.autoScrollSpeedPixels = 3;                
            } else if (mReaderActivity.mSetting.autoScrollSpeed <= 160) {
                mReaderActivity.mSetting.autoScrollSpeedPixels = 2;                
            } else {
                mReaderActivity.mSetting.autoScrollSpeedPixels = 1;                
            }
        }
    }    

    public boolean shouldDragAutoScrolling(int yPoint) {
        // Hit-tests the gradient band under the scroll line as set by the last auto-scroll frame;
        // x is fixed at 0, which is inside the band's left bound, so only y matters.
        return mAutoScrollGradient.getBounds().contains(0, yPoint);
    }

    public void dragAutoScroll(int y) {
        // The line is kept between 0 and the view height.
        if(mAutoScrollRect.top + y < 0) {
            mAutoScrollRect.top = 0;
        } else if(mAutoScrollRect.top + y > this.getHeight()){
            mAutoScrollRect.top = this.getHeight();
        } else {
            mAutoScrollRect.top += y;
        }
        invalidate();
    }

    /**
     * 拖动自动滚屏时的开始动作
     */
    public void startDraggingAutoScroll() {
        mDraggingAutoScroll = true;
        // Removing pending ticks freezes the line while the user drags it.
        mAutoScrollHandler.removeMessages(0);
    }

    /**
     * 拖动自动开始时停止
     */
    public void stopDraggingAutoScroll() {
        mDraggingAutoScroll = false;
        // Sends one immediate tick; the handler reschedules further ticks only while mAutoScroll
        // is true.
        mAutoScrollHandler.sendEmptyMessage(0);
    }

    public boolean isDraggingAutoScroll() {
        return mDraggingAutoScroll;
    }

    /**
     * 自动滚屏自然停止时的处理动作
     * 
     * @param canvas 绘制的画布。
     */
    private void drawStoppingAutoScroll(Canvas canvas) {
        // The line rises by a tenth of the height per frame. Example: height 800 gives 80 pixels,
        // so a line at 560 reaches the top in 7 frames.
        mAutoScrollRect.top -= getHeight() / 10;
        if (mAutoScrollRect.top <= 0) {
            mStoppingAutoScroll = false;
            if(mAutoScrollRect.top < 0) {
                mAutoScrollRect.top = 0;
            }
            // Stopping auto scroll steps the board back one page (to the startup page too), because
            // starting auto scroll already advanced it; the backup bitmap was showing the page
            // actually being read.
            if (turnPreviousPage()) {
                drawCurrentPageContent();
            }
            canvas.drawBitmap(this.mMainPageBitmap, 0, 0, null);
        } else {
            // While rising, the whole main page is dimmed with 0x66 black and the backup page
            // stays undimmed below the line.
            canvas.drawBitmap(this.mMainPageBitmap, 0, 0, null);
            canvas.drawColor(0x66000000);
            canvas.drawBitmap(this.mBackupPageBitmap, mAutoScrollRect, mAutoScrollRect, null);
            invalidate();
        }
    }

    private void drawAutoScroll(Canvas canvas) {
        // The rects are created lazily if onSizeChanged has not built them yet.
        if (mAutoScrollRect == null) {
            mAutoScrollSubRect = new Rect(0, 0, canvas.getWidth(), 0);
            mAutoScrollRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if(mUpArrowBitmap == null) {
            mUpArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.auto_scroll_uparrow_sign);
            Matrix m = new Matrix();
            m.preScale(1, -1);
            mDownArrowBitmap = Bitmap.createBitmap(mUpArrowBitmap, 0, 0, mUpArrowBitmap.getWidth(), mUpArrowBitmap.getHeight(), m, false);
        }
        // The movement happens here, in onDraw; the Handler only requests frames.
        mAutoScrollRect.top += mReaderActivity.mSetting.autoScrollSpeedPixels;
        mAutoScrollSubRect.bottom = mAutoScrollRect.top;
        // Above the line the next page (main) is shown.
        canvas.drawBitmap(this.mMainPageBitmap, mAutoScrollSubRect, mAutoScrollSubRect, null);
        // The dim level is the height left below the line, capped at 102, so the dimming fades out
        // over the last 102 pixels. Example: 50 pixels left gives alpha 50.
        int mask = mAutoScrollRect.bottom - mAutoScrollRect.top;
        if (mask > ALPHA_MASK_START) {
            mask = ALPHA_MASK_START;
        } else if (mask < 0) {
            mask = 0;
        }
        // mask is 0 to 102, so shifting it left by 24 puts it in the alpha byte, giving black
        // with that alpha.
        canvas.drawColor(mask << 24);
        // Below the line the previous page (backup) is drawn over the dim, so only the area above
        // the line stays dimmed.
        canvas.drawBitmap(this.mBackupPageBitmap, mAutoScrollRect, mAutoScrollRect, null);
        // The shadow band is a tenth of the view height tall, just under the line.
        mAutoScrollGradient.setBounds(0, mAutoScrollRect.top, mAutoScrollRect.right, mAutoScrollRect.top + getHeight() / 10);
        mAutoScrollGradient.draw(canvas);
        // The speed arrows appear at both edges on the line for a single frame, after which the
        // sign is cleared.
        if(mDrawAutoScrollAdjustSpeedSign == 1) {
            canvas.drawBitmap(mUpArrowBitmap, 0, mAutoScrollRect.top, null);
            canvas.drawBitmap(mUpArrowBitmap, getWidth() - mUpArrowBitmap.getWidth(), mAutoScrollRect.top, null);
            mDrawAutoScrollAdjustSpeedSign = 0;
        } else if (mDrawAutoScrollAdjustSpeedSign == 2) {
            canvas.drawBitmap(mDownArrowBitmap, 0, mAutoScrollRect.top, null);
            canvas.drawBitmap(mDownArrowBitmap, getWidth() - mDownArrowBitmap.getWidth(), mAutoScrollRect.top, null);
            mDrawAutoScrollAdjustSpeedSign = 0;
        }
        // When the line reaches the bottom it resets to the top and the next page is rendered. At
        // the end of the book auto scroll stops, and the handler then stops rescheduling.
        if (mAutoScrollRect.top >= mAutoScrollRect.bottom) {
            mAutoScrollRect.top = 0;
            if (turnNextPage()) {
                drawCurrentPageContent();
            } else {
                mAutoScroll = false;
            }
        }
    }

    /**
     * Created with the view, so its messages run on the looper of the thread that built the view.
     * Each message requests one redraw and schedules the next one while auto scroll is on.
     */
    class AutoScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ReadingBoard.this.invalidate();
            if (ReadingBoard.this.mAutoScroll) {
                sendEmptyMessageDelayed(0, mReaderActivity.mSetting.autoScrollSpeed);
            }
        }
    }

    public String addBookmark() {
        // A bookmark is identified by book id, page begin position and chapter index; if one
        // already exists, null is returned.
        long beginPosition = mDoc.getPageBeginPosition();
        int chapterIndex = mDoc.getReadingChapterIndex();
        if (!MbookAppDAO.get().bookmarkExists(mReaderActivity.getBookCase().id, beginPosition, chapterIndex)) {
            // The excerpt is the first 40 characters of the page with empty characters removed; a
            // page with no such text gets no bookmark.
            String s = StringUtil.removeEmptyChar(mDoc.getCurrentPageFrontText(40));
            if (s == null || s.length() == 0) {
                return null;
            }
            // Progress is stored truncated, so 12.87 becomes 12. The excerpt is returned on
            // success and null on failure.
            boolean executed = MbookAppDAO.get().addBookmark(mReaderActivity.getBookCase().id, beginPosition, chapterIndex, s,
                    (int) calculateReadingProgress());
            if (executed) {
                return s;
            }
        }
        return null;
    }

    public boolean bookIsReadable() {
        return mBookReadable;
    }

    // --------------------------------------------------------------------------------
    // help method
    // --------------------------------------------------------------------------------
    public void calculateReadingPosition() {
        // Writes the current position into the activity's book case object; progress is truncated
        // to a whole percentage.
        mReaderActivity.getBookCase().readingProgress = (int) calculateReadingProgress();
        mReaderActivity.getBookCase().readingBeginPosition = mDoc.getPageBeginPosition();
        mReaderActivity.getBookCase().readingChapterIndex = mDoc.getReadingChapterIndex();
    }

    public void onStop() {
        // Forwards the stop to the document only; the view's bitmaps and handler are left as they
        // are.
        mDoc.onStop();
    }
}

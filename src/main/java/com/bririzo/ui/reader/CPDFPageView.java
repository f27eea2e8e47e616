package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.IntRange;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.core.utils.TTimeUtil;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.CPDFInkAnnotImpl;
import com.bririzo.ui.proxy.attach.CPDFAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.AnnotationUndoManager;
import unnamed.ReaderEditManager;

/**
 * <p>This is a custom view for displaying and editing a single page within a document.
 * <p>It extends the {@link PageView} and provides additional functionality for handling text and image editing,
 * annotations and forms within the document page as well as PDF content editing.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    /**
     * Static, so it is shared by every page view: it holds the wall-clock time in milliseconds of
     * the last refresh that shouldThrottle let through, which makes the 10 ms window apply across
     * all pages together.
     */
    private static volatile long idCounter = 0;
    /**
     * Static count of onUpdateUI calls since shouldThrottle last let a refresh through;
     * shouldThrottle resets it to 0, and the handler only re-posts a delayed refresh while it is
     * nonzero.
     */
    private static volatile int instanceCounter = 0;
    /**
     * Set false when an annotation load starts and true when it ends, whether or not the load
     * succeeded; onDraw, long press, tap and touch handling read annotImpls only while it is true.
     */
    private AtomicBoolean annotationsLoaded = new AtomicBoolean(false);
    /**
     * True only after an edit job has loaded edit areas on the worker; while true, drawing,
     * touches, long presses and selection cancelling use the edit controller and edit selection
     * helper instead of the plain text selection helper.
     */
    private AtomicBoolean editAreasReady = new AtomicBoolean(false);
    /**
     * Set by beginEdit so the next refreshAnnotImpls performs a full rebuild instead of the
     * highlight-only shortcut; that full rebuild sets it back to false.
     */
    private boolean editMode = false;
    /**
     * Annotation count seen at the last full rebuild in refreshAnnotImpls; an equal count later
     * lets the cheaper highlight-only refresh run.
     */
    private int lastAnnotationCount = 0;
    /**
     * True from an ACTION_DOWN that something consumed until the next ACTION_UP or ACTION_CANCEL.
     */
    boolean dirtyFlag = false;
    /**
     * Snapshot taken at the start of each onTouchEvent of whether an annotation held focus before
     * that event was handled.
     */
    protected boolean hasFocusedAnnot = false;
    /**
     * Backing value for isHaveRefreshHQ; setHaveRefreshHQ sets it and no method of this class
     * resets it.
     */
    private boolean flag;
    /**
     * In screenshot mode, becomes true on the first ACTION_MOVE; on ACTION_UP it decides between
     * showing the screenshot menu (after a drag) and dismissing it (after a plain tap).
     */
    boolean editTextOpen;
    /**
     * View point saved by setTouchPosition; once beginEdit's edit job finishes, a tap is simulated
     * there and the hit area is opened for editing, after which the point is cleared.
     */
    private PointF pendingEditPoint = null;
    private AtomicBoolean editAreasLoaded = new AtomicBoolean(false);

    /**
     * Replaced as a whole by each rebuild and written from the worker thread, hence volatile; the
     * copy-on-write list lets the UI thread iterate a stable snapshot while a rebuild adds
     * entries.
     */
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    /**
     * Edit areas of the page, filled by loadEditAreas according to the reader's load type; the
     * same list object is handed to the edit controller for drawing and hit testing and to the
     * edit selection helper.
     */
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;

    /**
     * Created lazily from the reader's annotation impl registry the first time impls are built; it
     * stays null while no registry is available.
     */
    private CPDFAnnotationImplBuilder annotImplBuilder;
    /**
     * Taken from the reader's ink-draw callback for this page when one exists, otherwise created
     * as a CPDFAnnotAttachHelper by ensureAttachHelper.
     */
    private IAnnotAttachHelper annotAttachHelper;
    /**
     * Selection helpers are created and attached lazily by setupSelectionHelper and
     * setupEditSelectionHelper, on touch or when the main looper first goes idle after a page
     * reset.
     */
    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    /**
     * Annotation that currently receives touches first; onDraw skips it in the main pass and
     * paints it last so it sits above the others.
     */
    private CPDFBaseAnnotImpl focusedAnnot;
    private CPDFReaderAttribute readerAttribute = null;

    /**
     * Overlay child view used to type into text widgets and free-text annotations; created by
     * ensureEditText and kept hidden (GONE) until createInputBox shows it.
     */
    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    /**
     * Kept so cancelInput can remove the watcher that createInputBox added.
     */
    private TextWatcher inputTextWatcher;
    private TextPaint textPaint;

    /**
     * Default text area width.
     */
    private int defaultTextAreaWidth = 200;
    /**
     * Together with the default width above, gives the size in page units of the box created by
     * addEditTextArea(PointF).
     */
    private int defaultTextAreaHeight = 40;
    private String defaultFontName = "Arial";
    /**
     * Default font size.
     */
    private float defaultFontSize = 20;
    /**
     * Opaque black in ARGB, used for new text areas and for plain-text pastes.
     */
    private int defaultTextColor = 0xFF000000;

    /**
     * Starts as a 25% alpha blue fill; setParentView replaces the colour with the edit config's
     * replace colour when one is available.
     */
    private Paint editBorderPaint = new Paint();
    /**
     * Paint used to mark replaced text ranges in PDF edit mode; it is left at Paint defaults in
     * this class.
     */
    private Paint areaPaint = new Paint();
    /**
     * Paint object for drawing the screenshot rectangle.
     */
    protected Paint bgPaint = new Paint();
    /**
     * Paint object for drawing borders.
     */
    protected Paint borderPaint = new Paint();
    /**
     * Paint object for drawing the dashed screenshot border.
     */
    protected Paint handlePaint = new Paint();
    /**
     * Paint object for drawing the area outside the screenshot rectangle.
     */
    protected Paint paint = new Paint();
    /**
     * Paint object for drawing display page rect border.
     */
    private Paint displayPageRectBorderPaint = new Paint();
    /**
     * Paint object for drawing display page rect fill.
     */
    private Paint displayPageRectFillPaint = new Paint();

    /**
     * Reused destination rectangle for the bookmark bitmap, recomputed on every draw.
     */
    private RectF bookmarkRect = new RectF();
    /**
     * Width of the bookmark icon as a fraction of the view width; at a view width of 1000 px the
     * icon is 50 px wide with its right edge 10 px in from the view's right side.
     */
    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10;
    /**
     * Scratch rectangle that receives each search hit after it is scaled to the current zoom,
     * reused to avoid allocations in onDraw.
     */
    private RectF dragRect = new RectF();
    /**
     * Screenshot selection in view pixels, recomputed by drawScreenShot from startPoint and
     * endPoint and clamped to the view.
     */
    protected RectF screenShotRect = new RectF();
    /**
     * Screenshot rectangle inset by half the bgPaint stroke width; it is filled with bgPaint.
     */
    protected RectF editRect = new RectF();
    /**
     * Screenshot rectangle grown by the same half stroke width; everything outside it is dimmed.
     */
    protected RectF dragBounds = new RectF();
    /**
     * Corners of the screenshot selection in view pixels; ACTION_UP normalises them so startPoint
     * is the top-left corner, which moveScreenShotRect and resizeScreenShotRect rely on.
     */
    protected PointF startPoint = new PointF();
    protected PointF endPoint = new PointF();
    /**
     * Holds the hitTestScreenShotHandle result from the last ACTION_DOWN while a screenshot drag
     * runs; ACTION_UP resets it to 0.
     */
    int dragState = 0;
    /**
     * Last touch position used to turn each ACTION_MOVE into a delta for moving or resizing; -1000
     * starts it far outside the view.
     */
    float downX = -1000;
    float downY = -1000;
    /**
     * Half the side of the square hit zone around each screenshot corner, giving a 100 by 100 px
     * target per handle.
     */
    float edgeMargin = 50;

    /**
     * Pending worker jobs are kept so they can be cleared before being replaced and on detach or
     * release, leaving at most one job of each kind queued for this page.
     */
    private CPDFWorker.Job annotationJob;
    private CPDFWorker.Job editJob;
    private CPDFWorker.Job refreshJob;
    // Refreshes the page at most once every 10 ms; otherwise re-posts the request
    /**
     * Handler for handling messages.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper(), msg -> {
        // postPageRefreshMessage stores the page index as the message object; a message without
        // one is ignored.
        Object value = msg.obj;
        if (value == null) {
            return false;
        }
        int pageNum = (Integer) value;

        // Refreshes when more than 10 ms have passed since the last accepted refresh, and records
        // the current time as the new reference.
        if (shouldThrottle(10, true)) {
            refreshChildEditPage(pageNum);
        } else {
            // Re-posts with a 10 ms delay only while onUpdateUI has been called since the last
            // accepted refresh; once some refresh has reset the counter to 0, pending retries
            // stop.
            if (instanceCounter != 0) {
                postPageRefreshMessage(pageNum, true);
            }
        }
        // Returning false passes the message on to the Handler's own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    });

    /**
     * Registered by onPageReset on API 23 and later, and runs when the main looper next has no
     * work: it sets up both selection helpers and the overlay edit text, then rebuilds annotation
     * impls on the worker and redraws afterwards.
     */
    private MessageQueue.IdleHandler idleCallback = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            setupSelectionHelper();
            setupEditSelectionHelper();
            ensureEditText();
            if (parentView != null) {
                // Any earlier refresh job is cancelled before a new one is queued, so a page never
                // has two queued refresh jobs.
                parentView.worker.clear(refreshJob);
                refreshJob = null;
                refreshJob = new CPDFWorker.Job<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        // Runs on the worker thread and always reports success, so the page is
                        // redrawn after every refresh.
                        refreshAnnotImpls();
                        return true;
                    }

                    @Override
                    public void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result != null && result) {
                            invalidate();
                        }
                    }
                };
                parentView.worker.enqueue(refreshJob);
            }
            // Returning false removes the idle handler after this single run; onPageReset adds it
            // again the next time.
            return false;
        }
    };

    /**
     * Fallback for API levels below 23, posted by onPageReset; it performs the same helper setup
     * as the idle handler but does not rebuild annotations.
     */
    private Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            setupSelectionHelper();
            setupEditSelectionHelper();
            ensureEditText();
        }
    };

    /**
     * Receives the new crop rectangle while an image area is cropped; setCropRectChangeCallback
     * passes it to the edit controller.
     */
    public interface CropRectChangedCallback {
        void onCropRectChange(RectF newRect);
    }

    /**
     * Notified when image cropping starts and ends; installed on the edit controller by
     * setCropStatuesChangeCallback.
     */
    public interface CropStatusChangCallback {
        void onStartCrop();

        void onEndCrop();
    }

    /**
     * <p>Enum representing various select text and image function types associated with the CPDFPageView.
     */
    public enum SelectFuncType {
        /**
         * Function to highlight selected text.
         */
        HIGHLIGHT,
        /**
         * Function to apply strikeout effect to selected text.
         */
        STRIKEOUT,
        /**
         * Function to underline selected text.
         */
        UNDERLINE,
        /**
         * Function to apply a squiggly underline effect to selected text.
         */
        SQUIGGLY,

        /**
         * Adds a redaction annotation over the selected text, styled from the reader's redaction
         * attributes.
         */
        REDACTION,
        /**
         * Function to copy selected text.
         */
        COPY,
        /**
         * Function to edit text image.
         */
        EDIT_TEXT_IMAGE,
        /**
         * Function to edit text.
         */
        EDIT_TEXT,

        /**
         * Function to edit image.
         */
        EDIT_IMAGE,
    }


    /**
     * <p>Enum representing various edit text area function types associated with the CPDFPageView.
     */
    public enum EditTextAreaFuncType {
        /**
         * Function to edit.
         */
        EDIT,
        /**
         * Function to delete.
         */
        DELETE,
        /**
         * Function to copy.
         */
        COPY,
        /**
         * Function to copy text.
         */
        COPY_TEXT,
        /**
         * Function to copy without style.
         */
        COPY_WITHOUT_STYLE,
        /**
         * Function to cut.
         */
        CUT
    }

    /**
     * <p>Enum representing various edit image area function types associated with the CPDFPageView.
     */
    public enum EditImageFuncType {
        /**
         * Function to delete.
         */
        DELETE,
        /**
         * Function to crop.
         */
        CROP,
        /**
         * Function to enter crop mode.
         */
        ENTER_CROP,
        /**
         * Function to exit crop mode.
         */
        EXIT_CROP,
        /**
         * Function to rotate.
         */
        ROTATE,
        /**
         * Function to flip.
         */
        FLIP,
        /**
         * Function to horizontal mirror.
         */
        HORIZENTAL_MIRROR,
        /**
         * Function to vertical mirror.
         */
        VERTICLE_MIRROR,
        /**
         * Function to replace.
         */
        REPLACE,
        /**
         * Function to unzip.
         */
        UNZIP,
        /**
         * Function to extract image.
         */
        EXTRACT_IMAGE,
        /**
         * Function to set transparency.
         */
        TRANCPARENCY,
        /**
         * Function to copy.
         */
        COPY,
        /**
         * Function to cut.
         */
        CUT,
    }

    /**
     * <p>Enum representing various edit path area function types associated with the CPDFPageView.
     */
    public enum EditPathFuncType {
        /**
         * Function to delete.
         */
        DELETE,
    }


    /**
     * <p>Enum representing various edit text function types associated with the CPDFPageView.
     */
    public enum EditTextFuncType {
        /**
         * Select.
         */
        SELECT,
        /**
         * Select all.
         */
        SELECT_ALL,
        /**
         * Paste.
         */
        PASTE,
    }

    /**
     * <p>Enum representing various selected edit text function types associated with the CPDFPageView.
     */
    public enum EditTextSelectFuncType {
        /**
         * Copy.
         */
        COPY,
        /**
         * Cut.
         */
        CUT,
        /**
         * Delete.
         */
        DELETE,
        /**
         * Insert text range.
         */
        INSERT_TEXT_RANGE,
        /**
         * Attribute.
         */
        ATTR,
    }

    /**
     * <p>Enum representing various page rotate types associated with the CPDFPageView.
     */
    public enum PageRotateType {
        /**
         * Rotate 0° .
         */
        PAGE_ROTATE_0(0),
        /**
         * Rotate 90° .
         */
        PAGE_ROTATE_90(90),
        /**
         * Rotate 180° .
         */
        PAGE_ROTATE_180(180),
        /**
         * Rotate 270° .
         */
        PAGE_ROTATE_270(270);

        PageRotateType(int id) {
            this.id = id;
        }

        private int id;

        /**
         * Maps a rotation in degrees back to its constant; any value other than 0, 90, 180 or 270
         * falls back to PAGE_ROTATE_0, so 45 becomes PAGE_ROTATE_0.
         */
        public static PageRotateType toEnum(int id) {
            for (PageRotateType value : PageRotateType.values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return PAGE_ROTATE_0;
        }

        public int toInt() {
            return this.id;
        }
    }

    public CPDFPageView(Context context) {
        super(context);
    }

    public CPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Besides storing the parent, prepares the paints for edit-area borders, the screenshot
     * overlay and display-page rectangles from the reader's edit configuration; a null parent
     * leaves them untouched.
     */
    @Override
    void setParentView(ReaderView parentView) {
        super.setParentView(parentView);
        if (null == parentView) return;
        if (null == editBorderPaint) {
            editBorderPaint = new Paint();
        }
        editBorderPaint.setAntiAlias(true);
        editBorderPaint.setStyle(Paint.Style.FILL);
        // This colour stays in effect when the reader has no edit manager or config.
        // Otherwise the config's replace colour overrides it.
        editBorderPaint.setColor(0x400000FF);
        // Only a CPDFReaderView supplies the reader attributes and an edit manager; for any other
        // reader the paints keep their initial settings.
        if (parentView instanceof CPDFReaderView) {
            CPDFReaderView readerView = (CPDFReaderView) parentView;
            readerAttribute = readerView.getReaderAttribute();
            CPDFEditManager editManager = readerView.getEditManager();
            // Without an edit manager, the screenshot and display-page paints are left as plain
            // Paint objects and the border colour stays the blue default.
            if (null == editManager) return;
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            // Until content editing is enabled there is no builder; the default config then
            // sets up the screenshot and page-rect paints.
            if (null == editConfigBuilder) editConfigBuilder = new CPDFEditConfig.Builder();
            CPDFEditConfig editConfig = editConfigBuilder.build();
            if (null == editConfig) return;
            editBorderPaint.setColor(editConfig.getReplaceColor());
            initScreenshotPaints(editConfig);
            initDisplayPageRectPaints(editConfig);
        }
    }

    /**
     * Forwards the drawable resource ids for the left and right selection handles; before
     * setupEditSelectionHelper has created the helper, nothing happens.
     */
    void updateSelectionDrawable(int leftRes, int rightRes) {
        if (editSelectionHelper != null) {
            editSelectionHelper.updateSelectDrawableRes(leftRes, rightRes);
        }
    }

    void setSelectDrawables(int leftRes, int rightRes) {
        updateSelectionDrawable(leftRes, rightRes);
    }

    /**
     * Stores a view point that beginEdit later taps and opens for editing; the point stays until
     * an edit job finishes or endEdit clears it.
     */
    public void setTouchPosition(PointF pendingEditPoint) {
        this.pendingEditPoint = pendingEditPoint;
    }

    public PointF getTouchPosition() {
        return pendingEditPoint;
    }

    /**
     * Reports only whether setHaveRefreshHQ has been called on this view.
     */
    public boolean isHaveRefreshHQ() {
        return flag;
    }

    public void setHaveRefreshHQ() {
        this.flag = true;
    }

    /**
     * Size, in page units, of the box that addEditTextArea(PointF) creates; with the defaults of
     * 200 by 40 a tap near the right page edge pulls the box left so its full width still fits.
     */
    public void setAddTextAreaSize(int width, int height) {
        this.defaultTextAreaWidth = width;
        this.defaultTextAreaHeight = height;
    }

    public void setAddTextAreaFontSize(float size) {
        this.defaultFontSize = size;
    }

    public void setAddTextAreaFontName(String fontName) {
        this.defaultFontName = fontName;
    }

    public void setAddTextAreaColor(int color) {
        this.defaultTextColor = color;
    }

    /**
     * Returns the area the edit controller has selected, or null when the reader provides no edit
     * manager.
     */
    public CPDFEditArea getCurrentEditArea() {
        EditAreaController helper = getEditPageHelper();
        if (null == helper) {
            return null;
        }
        return helper.getSelectedArea();
    }

    /**
     * Creates an empty text area with the default font, size and colour whose top-left corner sits
     * at the given point (unzoomed view coordinates), clamped onto the page, then selects it and
     * opens it for typing.
     */
    public void addEditTextArea(PointF point) {
        if (null == point) return;
        if (null == parentView) return;
        if (!loadCurrentPage()) return;
        CPDFReaderView readerView = getReaderView();
        if (null == readerView) return;
        // No new areas for documents of load type 2
        if (readerView.getLoadType() == 2) {
            return;
        }
        // Page size at zoom 1 in view units; an empty size means the page has not been laid out,
        // and nothing is created.
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        int pageWidth = (int) pageNoZoomSize.width();
        // For a page rotated 90 or 270 degrees, the page's horizontal axis runs along the view's
        // height, so the width used for clamping is swapped: a 600 by 800 view size gives a limit
        // of 800.
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
        }
        // A zero-size rectangle lets convertRectToPage map just the tapped point into page
        // coordinates.
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        // Keeps the box's right edge on the page: with a page width of 600 and a box width of 200,
        // a left of 500 is moved back to 400.
        if (pageRect.left + defaultTextAreaWidth > pageWidth) {
            pageRect.left = pageWidth - defaultTextAreaWidth;
        }
        // Page coordinates grow upward and the box extends downward from its top, so the top must
        // be at least the box height for the bottom to stay at or above 0; a top of 10 with height
        // 40 becomes 40, leaving the bottom at 0.
        if (pageRect.top - defaultTextAreaHeight < 0) {
            pageRect.top = defaultTextAreaHeight;
        }
        // Built as left, top, right, bottom with top greater than bottom, matching the upward page
        // y axis that the edit page expects.
        RectF rectF = new RectF(pageRect.left, pageRect.top, pageRect.left + defaultTextAreaWidth, pageRect.top - defaultTextAreaHeight);
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        // New text is fully opaque (alpha 255), neither bold nor italic, and left aligned.
        CPDFEditTextArea newTextArea = editPage.createNewTextArea(rectF, defaultFontName, defaultFontSize, defaultTextColor, 255, false, false, CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft);
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        // The new area must be the selected one before EDIT is applied, because EDIT places the
        // cursor in whatever area the controller holds as selected.
        helper.selectAreaForEdit(this, newTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Same placement and clamping as the overload above, with the box still sized by the default
     * width and height, but every text style value comes from the arguments.
     */
    public void addEditTextArea(PointF point, String text, float fontSize, int textColor, int alpha, boolean bold, boolean italic, CPDFEditTextArea.PDFEditAlignType alignType) {
        if (null == point) return;
        if (null == parentView) return;
        if (!loadCurrentPage()) return;
        CPDFReaderView readerView = getReaderView();
        if (null == readerView) return;
        if (readerView.getLoadType() == 2) {
            return;
        }
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        int pageWidth = (int) pageNoZoomSize.width();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
        }
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        if (pageRect.left + defaultTextAreaWidth > pageWidth) {
            pageRect.left = pageWidth - defaultTextAreaWidth;
        }
        if (pageRect.top - defaultTextAreaHeight < 0) {
            pageRect.top = defaultTextAreaHeight;
        }
        RectF rectF = new RectF(pageRect.left, pageRect.top, pageRect.left + defaultTextAreaWidth, pageRect.top - defaultTextAreaHeight);
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        CPDFEditTextArea newTextArea = editPage.createNewTextArea(rectF, text, fontSize, textColor, alpha, bold, italic, alignType);
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        helper.selectAreaForEdit(this, newTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Creates a text area from the given text at the point with the requested size and the default
     * font, size and colour, and returns it without selecting it; it returns null on any failed
     * precondition or when documents of load type 2 are open.
     */
    public CPDFEditTextArea pastTextAreaNoStyle(PointF point, int width, int height, String text) {
        if (null == point) return null;
        if (null == parentView) return null;
        if (!loadCurrentPage()) return null;
        CPDFReaderView readerView = getReaderView();
        if (null == readerView) return null;
        if (readerView.getLoadType() == 2) {
            return null;
        }
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return null;
        int pageWidth = (int) pageNoZoomSize.width();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
        }
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        if (pageRect.left + width > pageWidth) {
            pageRect.left = pageWidth - width;
        }
        // The height may arrive negative, so its absolute value is used: a height of -40 behaves
        // like 40, pushing a top of 10 up to 40.
        if (pageRect.top - Math.abs(height) < 0) {
            pageRect.top = Math.abs(height);
        }
        RectF rectF = new RectF(pageRect.left, pageRect.top, pageRect.left + width, pageRect.top - Math.abs(height));
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return null;
        if (!editPage.isValid()) return null;
        // Unlike addEditTextArea, this only creates the area; choosing whether to select it or
        // show a menu is left to the paste methods that call it.
        CPDFEditTextArea newTextArea = editPage.PastTextAreaNoStyle(text, rectF, defaultFontName, defaultFontSize, defaultTextColor);
        return newTextArea;
    }

    /**
     * Decodes the whole image from the content URI, sizes a box that keeps its aspect ratio and
     * fits the page, then places it at the point; it returns true only when a valid image area was
     * created, and the area is not selected.
     */
    public boolean addEditImageArea(PointF point, Uri imgUri) {
        if (null == parentView) return false;
        if (!loadCurrentPage()) return false;
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return false;
        if (null == point) return false;
        ContentResolver cr = ((View) parentView).getContext().getContentResolver();
        if (null == cr) return false;
        Bitmap bitmap = null;
        try {
            // Any failure to open or decode the stream is swallowed and leaves bitmap null, so the
            // method returns false.
            bitmap = BitmapFactory.decodeStream(cr.openInputStream(imgUri));
        } catch (Exception e) {
        }
        if (null == bitmap) return false;
        // The box starts as 200 by 200 page units and its longer side then grows to follow the
        // image's aspect ratio.
        int areaWidth = 200;
        int areaHeight = 200;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        // Width over height: a 400 by 800 image gives 0.5 and a box of 200 by 400, while an 800 by
        // 400 image gives 2 and a box of 400 by 200.
        float aspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        if (aspect < 1) {
            areaHeight = (int) (areaWidth / aspect);
        } else {
            areaWidth = (int) (areaHeight * aspect);
        }
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }
        // Three cases: a box wider than the page is shrunk to the page width at left 0; a box
        // taller than the page is shrunk to the page height with its top at the page top;
        // otherwise it is only shifted inside. On a 595 by 842 page, a 1600 by 400 image (aspect
        // 4) gives 800 > 595, so it becomes 595 by 148 at left 0.
        if (areaWidth > pageWidth) {
            areaHeight = (int) (pageWidth / aspect);
            pageRect.left = 0;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
            areaWidth = pageWidth;
        } else if (areaHeight > pageHeight) {
            areaWidth = (int) (pageHeight * aspect);
            pageRect.top = pageHeight;
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            areaHeight = pageHeight;
        } else {
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
        }
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return false;
        if (!editPage.isValid()) return false;
        // The rectangle is passed with top above bottom, in page coordinates that grow upward.
        CPDFEditImageArea newImageArea = editPage.createNewImageArea(new RectF(pageRect.left, pageRect.top, pageRect.left + areaWidth, pageRect.top - areaHeight), bitmap);
        // Success means only that the edit page returned a valid area; it is neither selected nor
        // added to editAreas here.
        if (null == newImageArea || !newImageArea.isValid()) return false;
        return true;
    }

    /**
     * Same sizing and placement rules as the URI overload, but only the image bounds are read to
     * get the aspect ratio, and the edit page loads the image from the file path itself.
     */
    public boolean addEditImageArea(PointF point, String fileAbsPath) {
        if (null == parentView) return false;
        if (!loadCurrentPage()) return false;
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return false;
        if (null == point) return false;
        int areaWidth = 200;
        int areaHeight = 200;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds fills outWidth and outHeight without allocating the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileAbsPath, options);
        float aspect = options.outWidth * 1.0f / options.outHeight;
        if (aspect < 1) {
            areaHeight = (int) (areaWidth / aspect);
        } else {
            areaWidth = (int) (areaHeight * aspect);
        }
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }
        if (areaWidth > pageWidth) {
            areaHeight = (int) (pageWidth / aspect);
            pageRect.left = 0;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
            areaWidth = pageWidth;
        } else if (areaHeight > pageHeight) {
            areaWidth = (int) (pageHeight * aspect);
            pageRect.top = pageHeight;
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            areaHeight = pageHeight;
        } else {
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
        }
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return false;
        if (!editPage.isValid()) return false;
        CPDFEditImageArea newImageArea = editPage.createNewImageArea(new RectF(pageRect.left, pageRect.top, pageRect.left + areaWidth, pageRect.top - areaHeight), fileAbsPath, null);
        if (null == newImageArea || !newImageArea.isValid()) return false;
        // Rotate the new area according to the image's EXIF orientation
        try {
            ExifInterface exif = new ExifInterface(fileAbsPath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // ExifInterface.getAttribute returns null when the file has no orientation tag, and
            // parseInt then throws; the catch keeps the area unrotated and the method still
            // returns true.
            switch (Integer.parseInt(orientation)) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    newImageArea.rotate(180.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    newImageArea.rotate(270.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    newImageArea.rotate(90.0f);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Pastes at the point either plain system-clipboard text or the text area held on the
     * controller's internal clipboard, and selects the new area without showing a menu.
     */
    public void pasteEditTextArea(PointF point, int width, int height) {
        if (null == parentView) return;
        if (null == point) return;
        if (!loadCurrentPage()) return;
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        // Opaque native handle of the controller's clipboard; isEditTextAreaInClipboardValid
        // treats 0 as nothing copied.
        long nativePtr = helper.getClipboardPtr();
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        if (pageRect.left + width > pageNoZoomSize.width()) {
            pageRect.left = pageNoZoomSize.width() - width;
        }
        if (pageRect.top - Math.abs(height) < 0) {
            pageRect.top = Math.abs(height);
        }
        String clipText = CPDFTextUtils.getClipData(getContext());
        // System-clipboard text takes priority whenever the internal clipboard is empty; it is
        // pasted without style through pastTextAreaNoStyle.
        if (!TextUtils.isEmpty(clipText) && !isEditTextAreaInClipboardValid()) {
            CPDFEditTextArea newTextArea = pastTextAreaNoStyle(point, width, height, clipText);
            if (null != newTextArea) {
                helper.setSelectedArea(newTextArea);
            }
        } else {
            // Only clipboard content whose info type is 1 is pasted here; pasteEditImageArea is
            // the path for type 2.
            int copyType = getAreaInfoType();
            if (copyType != 1) return;
            // The clamped page top is mirrored against the page height, as in pasteEditImageArea,
            // before the point is converted back and given to pasteTextArea.
            RectF viewRect2 = new RectF(pageRect.left, pageNoZoomSize.height() - pageRect.top,
                    pageRect.left, pageNoZoomSize.height() - pageRect.top);
            RectF pageRect2 = page.convertRectFromPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect2);
            CPDFEditTextArea newTextArea = editPage.pasteTextArea(nativePtr, pageRect2);
            if (null != newTextArea) {
                helper.setSelectedArea(newTextArea);
            }
        }
    }

    /**
     * Same paste sources as the overload above, but a styled paste from the internal clipboard
     * also needs hasFocus, and the result is shown with the edit menu instead of only being
     * selected.
     */
    public void pasteEditTextArea(PointF point, int width, int height, boolean hasFocus) {
        if (null == parentView) return;
        if (null == point) return;
        if (!loadCurrentPage()) return;
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        long nativePtr = helper.getClipboardPtr();
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        if (pageRect.left + width > pageNoZoomSize.width()) {
            pageRect.left = pageNoZoomSize.width() - width;
        }
        if (pageRect.top - Math.abs(height) < 0) {
            pageRect.top = Math.abs(height);
        }
        CPDFEditTextArea newTextArea;
        String clipText = CPDFTextUtils.getClipData(getContext());
        if (!TextUtils.isEmpty(clipText) && !isEditTextAreaInClipboardValid()) {
            newTextArea = pastTextAreaNoStyle(point, width, height, clipText);
        } else if (hasFocus && getAreaInfoType() == 1) {
            RectF viewRect2 = new RectF(pageRect.left, pageNoZoomSize.height() - pageRect.top,
                    pageRect.left, pageNoZoomSize.height() - pageRect.top);
            RectF pageRect2 = page.convertRectFromPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect2);
            newTextArea = editPage.pasteTextArea(nativePtr, pageRect2);
        } else {
            newTextArea = pastTextAreaNoStyle(point, width, height, clipText);
        }
        if (null != newTextArea) {
            // Showing the edit menu for the new area takes the place of setSelectedArea in this
            // overload.
            helper.showEditMenu(this, newTextArea);
        }
    }

    /**
     * Pastes an image area held on the controller's internal clipboard at the focus point, clamped
     * inside the page, and selects it; it does nothing unless the clipboard is non-empty and its
     * info type is 2.
     */
    public void pasteEditImageArea(PointF focusPoint, int imageWidth, int imageHeight) {
        if (parentView == null || focusPoint == null) return;
        if (loadCurrentPage() == false) return;
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) return;
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return;
        long editInfoPtr = editPageHelper.getClipboardPtr();
        // The clipboard must hold something (a nonzero handle) and be of image type before any
        // coordinates are computed.
        if (!isEditTextAreaInClipboardValid()) return;
        int areaType = getAreaInfoType();
        if (areaType != 2) return;

        // Unzoomed page size, used both to clamp the paste point and for converting back from page
        // coordinates.
        RectF pageRect = parentView.getPageNoZoomSize(getPageNum());
        if (pageRect.isEmpty()) return;

        RectF devRect = new RectF(focusPoint.x, focusPoint.y, focusPoint.x, focusPoint.y);
        RectF pointFromPage = page.convertRectToPage(parentView.isCropMode(), pageRect.width(), pageRect.height(), devRect);
        // keep the pasted image inside the page bounds
        if (pointFromPage.left + imageWidth > pageRect.width()) {
            pointFromPage.left = pageRect.width() - imageWidth;
        }

        if (pointFromPage.top - Math.abs(imageHeight) < 0) {
            pointFromPage.top = Math.abs(imageHeight);
        }
        // flip the vertical axis before converting back from page coordinates
        RectF rect = new RectF(pointFromPage.left, pageRect.height() - pointFromPage.top,
                pointFromPage.left, pageRect.height() - pointFromPage.top);

        CPDFEditImageArea pastedArea = editPage.pasteImageArea(editInfoPtr,
                page.convertRectFromPage(parentView.isCropMode(), pageRect.width(), pageRect.height(), rect));
        if (pastedArea != null) {
            editPageHelper.setSelectedArea(pastedArea);
        }
    }

    /**
     * Returns 0 when there is no valid edit page or edit controller; otherwise the edit page's
     * type for the current clipboard content, which the paste methods compare with 1 for text and
     * 2 for images.
     */
    public int getAreaInfoType() {
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) {
            return 0;
        }
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return 0;
        }
        return editPage.getAreaInfoType(editPageHelper.getClipboardPtr());
    }

    public void setISelectionHelper(ISelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public ISelectionHelper getSelectionHelper() {
        return selectionHelper;
    }

    /**
     * After the document is attached, edit areas are reloaded (this has no effect unless the
     * reader is in edit mode) and the annotation impls are rebuilt on the worker.
     */
    @Override
    protected void setPDFDocument(CPDFDocument document) {
        super.setPDFDocument(document);
        enqueueEditJob(true, null);
        reloadAnnotations();
    }

    /**
     * Rebuilds every annotation impl for the page on the worker thread; until onPostExecute runs,
     * annotationsLoaded is false so drawing and touch code leave the list alone.
     */
    protected void reloadAnnotations() {
        if (parentView != null) {
            parentView.worker.clear(annotationJob);
            annotationJob = null;
            // Cleared before the job is queued, so the list being replaced is not drawn or
            // hit-tested while the rebuild runs.
            annotationsLoaded.set(false);
            annotationJob = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // The builder is created on first use from the reader's registry; without a
                    // registry the job ends with false and the flag is still set to true
                    // afterwards.
                    if (annotImplBuilder == null) {
                        if (parentView == null) return false;
                        CPDFReaderView rderView = (CPDFReaderView) parentView;
                        CPDFAnnotImplRegistry registry = rderView.getAnnotImplRegistry();
                        if (registry == null) return false;
                        annotImplBuilder = new CPDFAnnotationImplBuilder(registry);
                    }
                    CPDFPage p = document.pageAtIndex(getPageNum());
                    if (p == null || !p.isValid()) return false;
                    List<CPDFAnnotation> annotations = p.getAnnotations();
                    if (annotations == null) {
                        return false;
                    }
                    // The old list is emptied before a new one is assigned; a UI-thread loop
                    // already iterating the copy-on-write list keeps its own snapshot.
                    if (annotImpls != null) {
                        annotImpls.clear();
                    }
                    annotImpls = new CopyOnWriteArrayList<>();
                    for (CPDFAnnotation annotation : annotations) {
                        if (annotation == null) continue;
                        if (!annotation.isValid()) continue;
                        CPDFBaseAnnotImpl impl =
                                annotImplBuilder.build(parentView, CPDFPageView.this, p, annotation);
                        annotImpls.add(impl);
                    }
                    // When undo is enabled, the undo manager is told about this page after its
                    // impls are rebuilt.
                    if (((CPDFReaderView) parentView).getUndoManager() != null &&
                            ((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                        ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).updateDirtyAnnotations(CPDFPageView.this);
                    }
                    return true;
                }

                // Redraws only after a successful rebuild, but marks the annotations as loaded
                // either way so a failed load does not block drawing and touches.
                public void onPostExecute(Boolean result) {
                    if (result) {
                        invalidate();
                    }
                    annotationsLoaded.set(true);
                }
            };
            parentView.worker.enqueue(annotationJob);
        }
    }

    /**
     * Changes the drawing mode only of the ink impls in the list at call time; impls built by a
     * later reload are not changed by this call.
     */
    public void setInkMode(IInkDrawCallback.Mode mode) {
        if (annotImpls != null) {
            for (Object obj : annotImpls) {
                CPDFBaseAnnotImpl baseAnnotImpl = (CPDFBaseAnnotImpl) obj;
                if (baseAnnotImpl.getAnnotType() == CPDFAnnotation.Type.INK) {
                    CPDFInkAnnotImpl inkAnnotImpl = (CPDFInkAnnotImpl) baseAnnotImpl;
                    inkAnnotImpl.setMode(mode);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Cancels the three pending worker jobs, releases every annotation impl, resets the load flags
     * and removes the overlay edit text, so nothing runs or draws for a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (parentView != null) {
            parentView.worker.clear(annotationJob);
            annotationJob = null;
            parentView.worker.clear(editJob);
            editJob = null;
            parentView.worker.clear(refreshJob);
            refreshJob = null;
        }
        // Releasing the impls after the jobs are cleared means no worker job still in the queue
        // rebuilds the list from these released objects.
        if (annotImpls != null) {
            for (Object obj : annotImpls) {
                CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) obj;
                if (impl != null) {
                    impl.release();
                }
            }
            annotImpls.clear();
        }
        annotationsLoaded.set(false);
        editAreasLoaded.set(false);
        if (editText != null && editText.isAttachedToWindow()) {
            this.removeView(editText);
        }
    }

    /**
     * The overlay edit text is measured at its area size times the current zoom, reusing the modes
     * of the parent's specs: an area of 100 by 30 at zoom 2 is measured as 200 by 60.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (editText != null) {
            if (editText.isAttachedToWindow()) {
                int w = MeasureSpec.getMode(widthMeasureSpec);
                int h = MeasureSpec.getMode(heightMeasureSpec);
                RectF rect = editText.getArea();
                editText.measure(MeasureSpec.makeMeasureSpec((int) (rect.width() * scaleValue), w), MeasureSpec.makeMeasureSpec((int) (rect.height() * scaleValue), h));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (editText != null && editText.isAttachedToWindow()) {
            // CPDFEditText.layout ignores the bounds passed here and places itself at its own
            // area, in this view's coordinates.
            editText.layout(left, top, right, bottom);
        }
    }

    /**
     * Returns the raw clipboard handle, or -1 when there is no edit controller.
     */
    @Deprecated
    public long getEditTextAreaInfo() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return -1;
        return editPageHelper.getClipboardPtr();
    }

    /**
     * True when the edit controller holds a nonzero clipboard handle, meaning an area was copied
     * or cut.
     */
    public boolean isEditTextAreaInClipboardValid() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return false;
        return editPageHelper.getClipboardPtr() != 0;
    }

    /**
     * Width of the copied area as reported by the controller, or -1 when there is no controller;
     * the height getter below works the same way.
     */
    public int getCopyTextAreaWidth() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return -1;
        }
        return editPageHelper.getClipboardWidth();
    }

    public int getCopyTextAreaHeight() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return -1;
        }
        return editPageHelper.getClipboardHeight();
    }

    /**
     * Dispatches one text-area action to the edit controller; nothing happens without a
     * controller, a loadable page or a valid edit page.
     */
    public void operateEditTextArea(EditTextAreaFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (loadCurrentPage() == false) return;

        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) return;

        if (type == EditTextAreaFuncType.EDIT) {
            // EDIT places the cursor by passing -1 for both coordinates instead of a touched
            // point.
            editPageHelper.selectCharAt(this, -1, -1);
        } else if (type == EditTextAreaFuncType.DELETE) {
            editPageHelper.deleteArea(this, editPage);
        } else if (type == EditTextAreaFuncType.COPY) {
            editPageHelper.copyTextToClipboard(this, editPage);
        } else if (type == EditTextAreaFuncType.COPY_TEXT) {
            editPageHelper.copyAllText(this, editPage);
        } else if (type == EditTextAreaFuncType.COPY_WITHOUT_STYLE) {
            editPageHelper.copyTextWithFrameSize(this, editPage);
        } else if (type == EditTextAreaFuncType.CUT) {
            editPageHelper.cutTextArea(this, editPage);
        }
    }

    /**
     * Both callback setters are dropped silently when the reader has no edit manager.
     */
    public void setCropRectChangeCallback(CropRectChangedCallback callback) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper != null) {
            editPageHelper.setCropRectChangedCallback(callback);
        }
    }

    public void setCropStatuesChangeCallback(CropStatusChangCallback cropStatusChangCallback) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper != null) {
            editPageHelper.setCropStatusCallback(cropStatusChangCallback);
        }
    }

    /**
     * Starts cropping the selected image area with the current zoom; returns false without a
     * controller or a loadable page.
     */
    public boolean enterImageAreaCrop() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        if (loadCurrentPage() == false) return false;
        return editPageHelper.startCrop(this, page, scaleValue);
    }

    /**
     * The focus area is cleared before cropping ends, so the cropped area is no longer selected
     * afterwards.
     */
    public boolean exitImageAreaCrop() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        setCurrentFocusArea(null);
        return editPageHelper.endCrop();
    }

    /**
     * Dispatches one image-area action; it returns false without a controller, when DELETE or
     * REPLACE cannot load the page, or when REPLACE or EXTRACT_IMAGE report failure, and true
     * otherwise.
     */
    public boolean operateEditImageArea(EditImageFuncType type, Object obj) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        if (type == EditImageFuncType.DELETE) {
            if (loadCurrentPage() == false) return false;
            editPageHelper.deleteArea(this, page.getEditPage(false));
        } else if (type == EditImageFuncType.CROP) {
            editPageHelper.applyCrop(this);
        } else if (type == EditImageFuncType.ENTER_CROP) {
            enterImageAreaCrop();
            invalidate();
        } else if (type == EditImageFuncType.EXIT_CROP) {
            exitImageAreaCrop();
            invalidate();
        } else if (type == EditImageFuncType.ROTATE) {
            // ROTATE and TRANCPARENCY need a Float argument; any other argument is ignored and the
            // call still returns true.
            if (obj != null && obj instanceof Float) {
                editPageHelper.rotateImageArea(this, (float) obj);
            }
        } else if (type == EditImageFuncType.HORIZENTAL_MIRROR) {
            // The horizontal mirror passes 0 and the vertical mirror passes 1 to the controller.
            editPageHelper.mirrorImageArea(this, 0);
        } else if (type == EditImageFuncType.VERTICLE_MIRROR) {
            editPageHelper.mirrorImageArea(this, 1);
        } else if (type == EditImageFuncType.REPLACE) {
            if (obj != null) {
                if (loadCurrentPage() == false) return false;
                if (obj instanceof String) {
                    return editPageHelper.replaceImageWithPath(this, page.getEditPage(false), (String) obj);
                } else if (obj instanceof Uri) {
                    return editPageHelper.replaceImageWithUri(this, page.getEditPage(false), (Uri) obj);
                } else {
                    return false;
                }
            }
        } else if (type == EditImageFuncType.EXTRACT_IMAGE) {
            // Extraction uses the given path when obj is a String; otherwise null is passed as the
            // path.
            if (obj != null && obj instanceof String) {
                return editPageHelper.saveImageArea(this, (String) obj);
            } else {
                return editPageHelper.saveImageArea(this, (String) null);
            }
        } else if (type == EditImageFuncType.TRANCPARENCY) {
            if (obj != null && obj instanceof Float) {
                editPageHelper.setImageTransparency(this, (float) obj);
            }
        } else if (type == EditImageFuncType.COPY) {
            editPageHelper.copyImageArea(this, page.getEditPage(false));
        } else if (type == EditImageFuncType.CUT) {
            editPageHelper.cutImageArea(this, page.getEditPage(false));
        }
        return true;
    }

    /**
     * The only path action is deletion, which needs the page to be loadable.
     */
    public boolean operateEditPathArea(EditPathFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        if (type == EditPathFuncType.DELETE) {
            if (loadCurrentPage() == false) return false;
            editPageHelper.deleteArea(this, page.getEditPage(false));
        }
        return true;
    }

    /**
     * ATTR re-reads the frame of the text area that the edit selection focuses, after mapping it
     * to the matching instance in editAreas; every other action is delegated to the controller
     * together with the selection helper.
     */
    public void operateEditTextSelect(EditTextSelectFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (editSelectionHelper == null) {
            return;
        }
        if (type == EditTextSelectFuncType.ATTR) {
            // The edit selection helper is always created as CPDFEditPageSelections, which makes
            // this cast valid.
            CPDFEditArea editTextArea = ((CPDFEditPageSelections) editSelectionHelper).getCurrentFocusTextArea();
            editTextArea = findEditArea(editTextArea);
            refreshAreaFrame(editTextArea);
        } else {
            editPageHelper.applyTextSelectAction(this, editSelectionHelper, type);
        }
    }

    /**
     * SELECT_ALL and SELECT both open the selection menu and differ only in the flag passed; PASTE
     * pastes from the controller's clipboard.
     */
    public void operateEditText(EditTextFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (type == EditTextFuncType.SELECT_ALL) {
            editPageHelper.showSelectionMenu(this, editSelectionHelper, true);
        } else if (type == EditTextFuncType.SELECT) {
            editPageHelper.showSelectionMenu(this, editSelectionHelper, false);
        } else if (type == EditTextFuncType.PASTE) {
            editPageHelper.pasteFromClipboard();

        }
    }

    protected void requestRedraw() {
        // redraw now when idle, otherwise queue a repaint task
        if (!dirty.get() && pendingCount.get() == 0 && !refreshing.get()) {
            invalidate();
        } else {
            taskQueue.offer(2);
        }
    }

    /**
     * Matches by native pointer and returns the instance stored in editAreas rather than the
     * argument, so a different wrapper object around the same native area still maps to the list
     * entry; invalid entries are skipped.
     */
    protected CPDFEditArea findEditArea(CPDFEditArea editArea) {
        if (editArea == null) return null;
        for (Object obj : editAreas) {
            CPDFEditArea area = (CPDFEditArea) obj;
            if (area == null || !area.isValid()) continue;
            if (editArea.getPtr() == area.getPtr()) {
                return area;
            }
        }
        return null;
    }

    /**
     * Removes empty text and image areas from the edit page and drops them, together with invalid
     * entries, from editAreas.
     */
    protected void removeEmptyAreas() {
        if (page == null) return;
        List<CPDFEditArea> list = new ArrayList<>();
        CPDFEditPage editPage = page.getEditPage(false);
        for (Object obj : editAreas) {
            CPDFEditArea area = (CPDFEditArea) obj;
            if (area == null || !area.isValid()) continue;
            // Only text and image areas are checked for emptiness; path areas are always kept.
            if (area instanceof CPDFEditTextArea && ((CPDFEditTextArea) area).isEmptyArea()) {
                if (editPage != null && editPage.isValid()) {
                    editPage.removeArea((CPDFEditTextArea) area);
                }
                continue;
            }
            if (area instanceof CPDFEditImageArea && (((CPDFEditImageArea) area).isEmptyArea())) {
                if (editPage != null && editPage.isValid()) {
                    editPage.removeArea((CPDFEditImageArea) area);
                }
                continue;
            }
            list.add(area);
        }
        // The list is refilled in place rather than replaced, because the edit selection helper
        // holds a reference to this same list object.
        editAreas.clear();
        editAreas.addAll(list);
    }

    /**
     * Calls getFrame(true) on a text or image area, the same call adjustTextAreaFrame makes after
     * a backed-up setFrame; path areas are left unchanged.
     */
    protected void refreshAreaFrame(CPDFEditArea editArea) {
        if (parentView == null) return;
        if (editArea == null || !editArea.isValid()) return;

        if (editArea instanceof CPDFEditTextArea) {
            ((CPDFEditTextArea) editArea).getFrame(true);
        } else if (editArea instanceof CPDFEditImageArea) {
            ((CPDFEditImageArea) editArea).getFrame(true);
        }
    }

    /**
     * Leaves cursor (typing) mode on the controller, returning to area selection.
     */
    public void setEditSelectMode() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return;
        editPageHelper.exitCursorMode();
    }

    /**
     * Routes a drag to the clamping routine for the area's type; the boolean named isCropMode here
     * is forwarded as the isBackUp or updateFrame flag of those routines.
     */
    protected void dragArea(CPDFEditArea editArea, float startX, float startY, float endX, float endY, boolean isCropMode, CPDFEditPageDragHelper.EditDragMode editDragMode) {
        if (parentView == null) return;
        if (editArea == null || !editArea.isValid()) return;
        // The three type checks are independent ifs, but an area is only ever an instance of one
        // of these classes.
        if (editArea instanceof CPDFEditTextArea) {
            adjustTextAreaFrame((CPDFEditTextArea) editArea, startX, startY, endX, endY, isCropMode);
        }
        if (editArea instanceof CPDFEditImageArea) {
            dragEditImageArea((CPDFEditImageArea) editArea, startX, startY, endX, endY, isCropMode, editDragMode);
        }
        if (editArea instanceof CPDFEditPathArea) {
            adjustPathAreaFrame((CPDFEditPathArea) editArea, startX, startY, endX, endY, isCropMode);
        }
    }

    // Moves (TAP_RECT) or resizes editRect by the given offsets, keeping it inside editBounds.
    protected void adjustEditRect(RectF editBounds, RectF editRect, float offsetLeft, float offsetTop, float offsetRight, float offsetBottom, CPDFEditPageDragHelper.EditDragMode touchEvent) {
        if (editBounds == null || editRect == null) {
            return;
        }

        // Minimum size in view pixels kept between an edge and the opposite bound while resizing.
        final int VIEW_EDIT_MIN_SIZE = 80;

        float left = editRect.left + offsetLeft;
        // Left and right offsets are added while top and bottom offsets are subtracted, so callers
        // pass vertical deltas with the opposite sign.
        float top = editRect.top - offsetTop;
        float right = editRect.right + offsetRight;
        float bottom = editRect.bottom - offsetBottom;

        if (touchEvent == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
            // A tap-rect drag moves the whole rectangle and keeps its size. With bounds 0 to 500
            // and a rect from 400 to 500, a left offset of 30 gives a left of 430, which exceeds
            // 500 - 100 = 400, so the rect is placed back at 400 to 500.
            if (left < editBounds.left) {
                right = editBounds.left + editRect.width();
                left = editBounds.left;
            } else if (left > editBounds.right - editRect.width()) {
                left = editBounds.right - editRect.width();
                right = left + editRect.width();
            }

            if (top < editBounds.top) {
                top = editBounds.top;
                bottom = top + editRect.height();
            } else if (top > editBounds.bottom - editRect.height()) {
                top = editBounds.bottom - editRect.height();
                bottom = top + editRect.height();
            }
        } else {
            // When resizing, each edge is clamped to the bounds and kept 80 px from the opposite
            // bound, not from the opposite edge: with bounds 0 to 500, a left edge dragged to 460
            // stops at 420.
            if (left < editBounds.left) {
                left = editBounds.left;
            } else if (left > editBounds.right - VIEW_EDIT_MIN_SIZE) {
                left = editBounds.right - VIEW_EDIT_MIN_SIZE;
            }

            if (top < editBounds.top) {
                top = editBounds.top;
            } else if (top > editBounds.bottom - VIEW_EDIT_MIN_SIZE) {
                top = editBounds.bottom - VIEW_EDIT_MIN_SIZE;
            }

            if (right > editBounds.right) {
                right = editBounds.right;
            } else if (right < editBounds.left + VIEW_EDIT_MIN_SIZE) {
                right = editBounds.left + VIEW_EDIT_MIN_SIZE;
            }

            if (bottom > editBounds.bottom) {
                bottom = editBounds.bottom;
            } else if (bottom < editBounds.top + VIEW_EDIT_MIN_SIZE) {
                bottom = editBounds.top + VIEW_EDIT_MIN_SIZE;
            }
        }

        editRect.set(left, top, right, bottom);

        invalidate();
    }

    /**
     * Paints the layers in a fixed order above the base page: edit areas and cursor, annotations
     * with the focused one last, the add-annotation preview, the active selection, the bookmark
     * icon, search or replace hits, the screenshot overlay and the display-page rectangles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Edit areas are drawn only after an edit job has finished loading them; the matrix maps
        // page coordinates onto the page at zoom 1.
        if (editAreasReady.get()) {
            RectF docDimension = ((ReaderView) getReaderView()).getPageNoZoomSize(page.getPageNum());
            Matrix docMatrix = new Matrix();
            page.getDisplayMatrix(docMatrix, ((ReaderView) getReaderView()).isCropMode(), 0, 0, docDimension.width(), docDimension.height(), 0);

            EditAreaController editPageHelper = getEditPageHelper();
            if (editPageHelper != null) {
                if (loadCurrentPage()) {
                    editPageHelper.drawEditAreas(this.page, canvas, this.editAreas, scaleValue, docMatrix);
                }
                // The cursor is drawn even when the page cannot be loaded, as long as a controller
                // exists.
                editPageHelper.drawCursor(canvas, this);
            }
        }

        // Annotations are drawn only from a completely loaded list; the size is read once, and the
        // copy-on-write list keeps index access valid while the loop runs.
        if (annotationsLoaded.get() && annotImpls != null && annotImpls.size() > 0) {
            final int size = annotImpls.size();
            for (int i = 0; i < size; i++) {
                CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                // The focused annotation is skipped here and drawn after the loop so it appears
                // above all the others.
                if (annotImpl != null && annotImpl != focusedAnnot) {
                    CPDFAnnotation annot = annotImpl.onGetAnnotation();
                    if (annot == null || !annot.isValid()) {
                        continue;
                    }
                    if(annotImpl.isVisible() && !annot.isHidden()) {
                        annotImpl.onDraw(getContext(), canvas, scaleValue);
                    }else {
                        CPDFReaderView readerView = (CPDFReaderView)parentView;
                        if(readerView.getViewMode() == CPDFReaderView.ViewMode.FORM){
                            annotImpl.onDraw(getContext(), canvas, scaleValue);
                        }
                    }

                }
            }
            CPDFReaderView.ViewMode viewMode = ((CPDFReaderView) this.parentView).getViewMode();
            // The focused annotation is drawn when it is visible and not hidden, or when it is
            // hidden but the reader is in FORM mode, matching the rule used in the loop above.
            if (focusedAnnot != null && ((focusedAnnot.isVisible() && !focusedAnnot.onGetAnnotation().isHidden())
                    || (focusedAnnot.onGetAnnotation().isHidden() && viewMode ==CPDFReaderView.ViewMode.FORM) )) {
                CPDFAnnotation annot = focusedAnnot.onGetAnnotation();
                if (annot != null && annot.isValid()) {
                    focusedAnnot.onDraw(getContext(), canvas, scaleValue);
                }
            }
        }

        // The attach helper's preview, such as an ink stroke being drawn, appears only while the
        // reader's touch mode is ADD_ANNOT.
        if (parentView != null && ((CPDFReaderView) parentView).getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT) {
            if (annotAttachHelper != null) {
                annotAttachHelper.onDraw(canvas);
            }
        }

        // Only one selection helper draws at a time, chosen by whether edit areas are loaded.
        if (!editAreasReady.get()) {
            if (selectionHelper != null && selectionHelper.isAttached()) {
                selectionHelper.onDraw(canvas);
            }
        } else {
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.onDraw(canvas);
            }
        }

        // The bookmark icon is drawn only when this page has a bookmark and the reader attributes
        // supply a bitmap that has not been recycled, together with its source rectangle.
        if (document != null && document.hasBookmark(getPageNum()) && readerAttribute != null && readerAttribute.bookmarkImage != null && !readerAttribute.bookmarkImage.isRecycled() && readerAttribute.bookmarkImageRect != null) {
            // Height keeps the bitmap's aspect ratio: at a view width of 1000 and a 40 by 80
            // source, height = 1000 * 0.05 * 80 / 40 = 100, and the icon occupies 940 to 990
            // horizontally.
            float height = (float) getWidth() * bookmarkWidthRatio * (float) (readerAttribute.bookmarkImageRect.height()) / (float) (readerAttribute.bookmarkImageRect.width());
            bookmarkRect.set(getWidth() * (1f - bookmarkWidthRatio) - bookmarkMargin, 0, getWidth() - bookmarkMargin, height);
            canvas.drawBitmap(readerAttribute.bookmarkImage, readerAttribute.bookmarkImageRect, bookmarkRect, null);
        }

        CPDFReaderView readerView = null;
        if (this.parentView instanceof CPDFReaderView) {
            readerView = (CPDFReaderView) this.parentView;
        }
        // In PDF edit mode, results of the edit-text search and replace are drawn, but only while
        // no keyword search is running and a current result exists.
        if (readerView != null && readerView.getViewMode() == CPDFReaderView.ViewMode.PDFEDIT && !readerView.isSearchingKeyword() && readerView.getEditTextSearchReplace() != null && readerView.getEditTextSearchReplace().getCurrentSearchResult() != null) {
            ArrayList<CPDFEditFindSelection> selections = readerView.getEditTextSearchReplace().getCurrentSearchResult().get(getPageNum());
            if(selections != null){
                CPDFPage page = readerView.getPDFDocument().pageAtIndex(getPageNum());
                if (page == null || !page.isValid()) {
                    // Each early return in this method first draws the screenshot overlay in
                    // SCREENSHOT mode, because returning skips the shared screenshot call and the
                    // display-page rectangles at the end.
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                // A hit is drawn with the focused paint only when the searcher's current page is
                // this page, its index equals the hit's position, and isSelectCurrent is set.
                int currentPageIndex = readerView.getEditTextSearchReplace().getCurrentPageIndex();
                int currentSelectionIndex = readerView.getEditTextSearchReplace().getCurrentSelectionIndex();
                boolean isSelectCurrent = readerView.getEditTextSearchReplace().isSelectCurrent();
                int count = 0;
                RectF dimension = readerView.getPageNoZoomSize(getPageNum());
                for(CPDFEditFindSelection selection1 : selections){
                    List<RectF> rectFS = selection1 != null ? selection1.getSelections() : null;
                    if(rectFS != null){
                        for(RectF rectF: rectFS){
                            RectF rectF1 = page.convertRectFromPage(readerView.isCropMode(),dimension.width(),dimension.height(),rectF);
                            TMathUtils.scaleRectF(rectF1,dragRect, scaleValue);
                            // The counter advances once per find selection, not once per
                            // rectangle, so every rectangle of a single hit shares the same
                            // highlighting.
                            if(currentPageIndex == getPageNum() && currentSelectionIndex == count && isSelectCurrent){
                                canvas.drawRect(dragRect,readerAttribute.searchtextfocusedPaint);
                            }else{
                                canvas.drawRect(dragRect,readerAttribute.searchtextNormalPaint);
                            }
                        }
                    }
                    count++;
                }
            }

            // Ranges already replaced are marked with areaPaint by asking each hit's text area for
            // the rectangles of its replaced character range.
            CPDFEditTextSearchReplace searchReplace = readerView.getEditTextSearchReplace();
            if (searchReplace != null) {
                SparseArray<ArrayList<CPDFEditFindSelection>> allReplaceSelections = searchReplace.getAllReplaceSelections();
                if (allReplaceSelections == null || allReplaceSelections.size() == 0){
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                ArrayList<CPDFEditFindSelection> editFindSelections = allReplaceSelections.get(pageNum);
                if (editFindSelections == null || editFindSelections.size() == 0){
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                for (CPDFEditFindSelection search : editFindSelections) {
                    if (search == null || search.getTextArea() == null || search.getCharReplaceRange() == null){
                        continue;
                    }
                    List<CPDFEditSelection> selectionList = search.getTextArea()
                            .getCurrentAreaSelections(
                                    search.getCharReplaceRange().getBegin(),
                                    search.getCharReplaceRange()
                                            .getEnd());
                    RectF dimension = readerView.getPageNoZoomSize(getPageNum());
                    if (selectionList == null){
                        continue;
                    }
                    float scale = getScaleValue();
                    ArrayList<RectF> allRectF = new ArrayList<>();
                    for (int i = 0; i < selectionList.size(); i++) {
                        CPDFEditSelection sel = selectionList.get(i);
                        if (sel == null){
                            continue;
                        }
                        RectF rect = sel.getRectF();
                        RectF rectFInDoc = page.convertRectFromPage(readerView.isCropMode(), dimension.width(), dimension.height(), rect);
                        TMathUtils.scaleRectF(rectFInDoc, rectFInDoc, scale);
                        allRectF.add(rectFInDoc);
                    }
                    for (RectF rect : allRectF) {
                        canvas.drawRect(rect, areaPaint);
                    }
                }
            }

        } else if (parentView != null && parentView instanceof CPDFReaderView && readerAttribute != null && readerView.isSearchingKeyword()) {
            ITextSearcher textSearcher = readerView.getTextSearcher();
            if (textSearcher == null){
                if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                    drawScreenShot(canvas);
                }
                return;
            }

            // A page with no hits ends drawing here, after the screenshot overlay when that mode
            // is active.
            ArrayList<RectF> rectFS = textSearcher.getSelections(pageNum);
            if (rectFS == null){
                if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                    drawScreenShot(canvas);
                }
                return;
            }
            for (RectF item : rectFS) {
                if (item == null){
                    continue;
                }
                TMathUtils.scaleRectF(item, dragRect, scaleValue);
                canvas.drawRect(dragRect, readerAttribute.searchtextNormalPaint);
            }
            // The currently selected hits are painted again with the focused paint, but only on
            // the page the searcher reports as current.
            if (textSearcher.getCurrentPageIndex() == pageNum) {
                ArrayList<RectF> selectedRectFTSs = textSearcher.getSelectedSelections();
                if (selectedRectFTSs == null){
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                for (RectF item : selectedRectFTSs) {
                    if (item == null){
                        continue;
                    }
                    TMathUtils.scaleRectF(item, dragRect, scaleValue);
                    canvas.drawRect(dragRect, readerAttribute.searchtextfocusedPaint);
                }
            }

        }
        // Drawn after the search hits so the dimming and handles cover them.
        if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {

            drawScreenShot(canvas);

        }
        // Display-page rectangles are the topmost layer.
        drawDisplayPageRect(canvas);

    }

    // Gives the long press to the annotations first, then to the text or edit selection helpers.
    protected void handleLongPress(float x, float y) {
        // Set once an annotation accepts the press; every annotation checked after that is
        // unfocused, and the selection helpers are not asked.
        boolean hasFocused = false;
        if (annotationsLoaded.get() && annotImpls != null) {
            final int size = annotImpls.size();
            if (size > 0) {
                float scale = scaleValue;
                // Annotation impls work in page-view units at zoom 1, so the touch point is
                // divided by the zoom: x 300 at zoom 2 becomes 150.
                float pdfX = x / scale;
                float pdfY = y / scale;
                // Walks from the last impl to the first, which is from the top of the drawing
                // order downward, so the annotation drawn on top wins.
                for (int i = size - 1; i >= 0; i--) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if (annotImpl == null) {
                        continue;
                    }
                    if (hasFocused) {
                        annotImpl.setFocused(false);
                        continue;
                    }

                    CPDFAnnotation annot = annotImpl.onGetAnnotation();
                    if (annot == null || !annot.isValid() || annot.isReadOnly()) {
                        continue;
                    }
                    // Read-only annotations were skipped above; the first impl whose onLongPress
                    // returns true becomes focusedAnnot.
                    hasFocused |= annotImpl.onLongPress(pdfX, pdfY);
                    if (!hasFocused) {
                        continue;
                    }
                    annot = annotImpl.onGetAnnotation();
                    if (annot != null && annot.isValid()) {
                        this.focusedAnnot = annotImpl;
                        annotImpl.isFocused();
                    }
                }
            }
        }

        // Outside edit mode, in the browse-type touch modes the text selection helper gets the
        // press, and if nothing takes it the long-press context menu opens; other modes ignore it.
        if (!editAreasReady.get()) {
            if (isBrowseTouchMode()) {
                if (!hasFocused && this.selectionHelper != null) {
                    hasFocused = this.selectionHelper.onLongPress(x, y);
                }

                if (!hasFocused) {
                    showLongPressMenu(x, y);
                }
            }
            return;
        } else if (hasFocused || this.editSelectionHelper == null) {
            return;
        }
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        // The edit area under the press is looked up through editAreas and focused on the edit
        // selection helper before the helper receives the press.
        CPDFEditArea editArea = findEditArea(editPageHelper.findAreaAt(x, y));
        if (editArea != null && editArea.isValid()) {
            CPDFEditPageSelections selection = (CPDFEditPageSelections) this.editSelectionHelper;
            selection.setCurrentFocusTextArea(editArea);
            hasFocused = this.editSelectionHelper.onLongPress(x, y);
        }
        // When no edit area took the press, the selection is cleared, the controller is detached,
        // and the edit long-press menu opens unless an image crop is in progress.
        if (!hasFocused) {
            editPageHelper.setSelectedArea(null);
            editPageHelper.detach();
            if (!editPageHelper.isCropping()) {
                showEditLongPressMenu(x, y);
            }
        }

    }

    /**
     * Cancels whichever selection is active; the edit selection is cancelled with false here,
     * whereas cancelEditSelections passes true.
     */
    public void cancelSelections() {
        if (!editAreasReady.get()) {
            if (this.selectionHelper != null) {
                this.selectionHelper.cancelSelections();
            }
        } else {
            if (this.editSelectionHelper != null && this.editSelectionHelper.isAttached()) {
                this.editSelectionHelper.cancelSelections(false);
            }
        }
    }

    /**
     * Acts only while edit areas are loaded and the edit selection helper is attached.
     */
    void cancelEditSelections() {
        if (editAreasReady.get() && this.editSelectionHelper != null && this.editSelectionHelper.isAttached()) {
            this.editSelectionHelper.cancelSelections(true);
        }
    }

    /**
     * Scrolls the reader so the bottom of the focused annotation stays above the bottom offY
     * pixels of the screen, for example above a keyboard or panel of that height.
     */
    public void setReadViewOffsetY(int offY) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null || this.page == null) {
            return;
        }
        if (focusedAnnot != null) {
            RectF docDimension = readerView.getPageNoZoomSize(getPageNum());
            RectF annotRect = focusedAnnot.getAnnotationRect();
            if (annotRect == null || docDimension == null) {
                return;
            }
            RectF rect = new RectF();
            rect.set(annotRect.left, annotRect.top, annotRect.right, annotRect.bottom);
            rect.set(this.page.convertRectFromPage(readerView.isCropMode(), docDimension.width(), docDimension.height(), rect));
            // Scaling by the zoom and then by its inverse leaves the rectangle in unzoomed view
            // coordinates before the reader's page scale is applied.
            rect.set(rect.left * getScaleValue(), rect.top * getScaleValue(), rect.right * getScaleValue(), rect.bottom * getScaleValue());

            float inverseScale = 1.0f / getScaleValue();
            TMathUtils.scaleRectF(rect, rect, inverseScale);

            // With a bottom of 300, a page scale of 2 and a window y of 100, the annotation's
            // bottom lands at 700 on screen.
            final float pdfScale = readerView.getPDFScale(getPageNum());
            int[] outLocation = new int[2];
            getLocationInWindow(outLocation);
            int y = (int) (rect.bottom * pdfScale + outLocation[1]);
            int maxY = CPDFScreenUtils.getScreenHeight(readerView.getContext()) - offY;
            // Continuing the example with a screen height of 1920 and offY 1400, maxY is 520, so
            // the reader scrolls by 180.
            if (y > maxY) {
                int offset = y - maxY;
                readerView.scrollToOffset(0, offset);
            }
        }
    }

    /**
     * Marks the impl focused and stores it, so onDraw paints it last and onTouchEvent hands it
     * touches first; nothing is redrawn here.
     */
    public void setFocusAnnot(CPDFBaseAnnotImpl annotImpl) {
        annotImpl.setFocused(true);
        this.focusedAnnot = annotImpl;
    }

    /**
     * Recomputes screenShotRect from the two drag points, dims the area outside it, and draws the
     * fill, dashed edges and corner handles.
     */
    protected void drawScreenShot(Canvas canvas) {

        // Sorting the points makes the rectangle valid whichever direction the finger dragged.
        if (this.startPoint.x < this.endPoint.x) {
            this.screenShotRect.left = this.startPoint.x;
            this.screenShotRect.right = this.endPoint.x;
        } else {
            this.screenShotRect.left = this.endPoint.x;
            this.screenShotRect.right = this.startPoint.x;
        }

        if (this.startPoint.y < this.endPoint.y) {
            this.screenShotRect.top = this.startPoint.y;
            this.screenShotRect.bottom = this.endPoint.y;
        } else {
            this.screenShotRect.top = this.endPoint.y;
            this.screenShotRect.bottom = this.startPoint.y;
        }

        // Clamps the rectangle to the view so handles and dimming stay inside the page.
        if (this.screenShotRect.left <= 0) {
            this.screenShotRect.left = 0;
        }
        if (this.screenShotRect.top <= 0) {
            this.screenShotRect.top = 0;
        }
        if (this.screenShotRect.right >= getWidth()) {
            this.screenShotRect.right = (float) getWidth();
        }
        if (this.screenShotRect.bottom >= getHeight()) {
            this.screenShotRect.bottom = (float) getHeight();
        }

        // Half of bgPaint's stroke width, which initScreenshotPaints sets to 5, giving 2.5 px.
        float shadowRadius = bgPaint.getStrokeWidth() / 2;

        // A fully transparent outside colour (0) skips the dimming pass.
        if (this.paint.getColor() != 0) {

            // Saving and restoring the canvas keeps the difference clip from affecting the layers
            // drawn afterwards.
            int sc = canvas.save();

            this.dragBounds.set(screenShotRect.left - shadowRadius, screenShotRect.top - shadowRadius, screenShotRect.right + shadowRadius, screenShotRect.bottom + shadowRadius);

            // Dim everything outside the selected area.
            canvas.clipRect(this.dragBounds, Region.Op.DIFFERENCE);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);

            canvas.restoreToCount(sc);
        }
        // Frame and handles appear only once the rectangle is wider than 1 px, so a plain tap
        // draws only the dimming.
        if (this.screenShotRect.width() > 1) {

            this.editRect.set(this.screenShotRect.left + shadowRadius, this.screenShotRect.top + shadowRadius, this.screenShotRect.right - shadowRadius, this.screenShotRect.bottom - shadowRadius);
            canvas.drawRect(this.editRect, this.bgPaint);
            canvas.drawLine(this.screenShotRect.left, this.screenShotRect.top, this.screenShotRect.right, this.screenShotRect.top, this.handlePaint);
            canvas.drawLine(this.screenShotRect.left, this.screenShotRect.top, this.screenShotRect.left, this.screenShotRect.bottom, this.handlePaint);
            canvas.drawLine(this.screenShotRect.right, this.screenShotRect.top, this.screenShotRect.right, this.screenShotRect.bottom, this.handlePaint);
            canvas.drawLine(this.screenShotRect.left, this.screenShotRect.bottom, this.screenShotRect.right, this.screenShotRect.bottom, this.handlePaint);

            // A 15 px handle circle marks each corner; hitTestScreenShotHandle accepts touches up
            // to edgeMargin away from these corners.
            canvas.drawCircle(this.screenShotRect.left, this.screenShotRect.top, 15, this.borderPaint);
            canvas.drawCircle(this.screenShotRect.left, this.screenShotRect.bottom, 15, this.borderPaint);
            canvas.drawCircle(this.screenShotRect.right, this.screenShotRect.top, 15, this.borderPaint);
            canvas.drawCircle(this.screenShotRect.right, this.screenShotRect.bottom, 15, this.borderPaint);
        }
    }

    /**
     * Resets both points so the next draw collapses the rectangle; it only acts when a rectangle
     * wider than 1 px exists.
     */
    public void clearScreenShotRect() {
        if (this.screenShotRect.width() > 1) {
            this.startPoint.set(0, 0);
            this.endPoint.set(0, 0);
            invalidate();
        }
    }

    /**
     * Moves the whole rectangle by the drag delta but stops at the view edges; this relies on
     * startPoint being the top-left corner after ACTION_UP normalisation.
     */
    void moveScreenShotRect(float dx, float dy) {
        if (dx < 0) {
            // Moving left past 0 shifts by only as much as is left: with start x 20 and dx -50,
            // both points move by -20.
            if (startPoint.x < -dx) {
                float offsetX = -startPoint.x;
                startPoint.offset(offsetX, 0);
                endPoint.offset(offsetX, 0);
            } else {
                startPoint.offset(dx, 0);
                endPoint.offset(dx, 0);
            }
        } else {
            // Moving right past the view edge stops at it: with end x 900, a view width of 1000
            // and dx 150, both points move by 100.
            if (endPoint.x + dx > getWidth()) {
                startPoint.offset(getWidth() - endPoint.x, 0);
                endPoint.offset(getWidth() - endPoint.x, 0);
            } else {
                startPoint.offset(dx, 0);
                endPoint.offset(dx, 0);
            }
        }
        if (dy < 0) {
            if (startPoint.y < -dy) {
                float offsetY = -startPoint.y;
                startPoint.offset(0, offsetY);
                endPoint.offset(0, offsetY);
            } else {
                startPoint.offset(0, dy);
                endPoint.offset(0, dy);
            }
        } else {
            if (endPoint.y + dy > getHeight()) {
                startPoint.offset(0, getHeight() - endPoint.y);
                endPoint.offset(0, getHeight() - endPoint.y);
            } else {
                startPoint.offset(0, dy);
                endPoint.offset(0, dy);
            }
        }
    }

    /**
     * Moves one corner, chosen by dragState (2 left-top, 3 left-bottom, 4 right-top, 5
     * right-bottom), keeping it inside the view and at least 100 px from the opposite side.
     */
    void resizeScreenShotRect(float dx, float dy) {
        if (dragState == 2) {//left top
            if (dx < 0) {
                if (startPoint.x < -dx) {
                    startPoint.offset(-startPoint.x, 0);
                } else {
                    startPoint.offset(dx, 0);
                }
            } else {
                // Shrinking stops at 100 px: with start x 300, end x 450 and dx 80, 380 would
                // leave less than 100, so start x is set to 350.
                if (startPoint.x + dx >= endPoint.x - 100) {
                    startPoint.x = endPoint.x - 100;
                } else {
                    startPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                if (startPoint.y < -dy) {
                    startPoint.offset(0, -startPoint.y);
                } else {
                    startPoint.offset(0, dy);
                }
            } else {
                if (startPoint.y + dy > endPoint.y - 100) {
                    startPoint.y = endPoint.y - 100;
                } else {
                    startPoint.offset(0, dy);
                }
            }
        } else if (dragState == 3) {//left bottom
            if (dx < 0) {
                if (startPoint.x < -dx) {
                    startPoint.offset(-startPoint.x, 0);
                } else {
                    startPoint.offset(dx, 0);
                }
            } else {
                if (startPoint.x + dx >= endPoint.x - 100) {
                    startPoint.x = endPoint.x - 100;
                } else {
                    startPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                // The size after the move is checked, so a shrink stops at 100 px.
                if (endPoint.y + dy < startPoint.y + 100) {
                    endPoint.y = startPoint.y + 100;
                } else {
                    endPoint.offset(0, dy);
                }
            } else {
                if (endPoint.y + dy > getHeight()) {
                    endPoint.offset(0, getHeight() - endPoint.y);
                } else {
                    endPoint.offset(0, dy);
                }
            }
        } else if (dragState == 4) {//right top
            if (dx < 0) {
                if (endPoint.x + dx < startPoint.x + 100) {
                    endPoint.x = startPoint.x + 100;
                } else {
                    endPoint.offset(dx, 0);
                }
            } else {
                if (endPoint.x + dx >= getWidth()) {
                    endPoint.offset(getWidth() - endPoint.x, 0);
                } else {
                    endPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                if (startPoint.y < -dy) {
                    startPoint.offset(0, -startPoint.y);
                } else {
                    startPoint.offset(0, dy);
                }
            } else {
                if (startPoint.y + dy > endPoint.y - 100 ){
                    startPoint.y = endPoint.y - 100;
                } else {
                    startPoint.offset(0, dy);
                }
            }

        } else if (dragState == 5) {//right bottom
            if (dx < 0) {
                if (endPoint.x + dx < startPoint.x + 100) {
                    endPoint.x = startPoint.x + 100;
                } else {
                    endPoint.offset(dx, 0);
                }
            } else {
                if (endPoint.x + dx >= getWidth()) {
                    endPoint.offset(getWidth() - endPoint.x, 0);
                } else {
                    endPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                if (endPoint.y + dy < startPoint.y + 100) {
                    endPoint.y = startPoint.y + 100;
                } else {
                    endPoint.offset(0, dy);
                }
            } else {
                if (endPoint.y + dy > getHeight()) {
                    endPoint.offset(0, getHeight() - endPoint.y);
                } else {
                    endPoint.offset(0, dy);
                }
            }
        }
    }

    // 2-5: corner handles, 1: inside the rect, 0: outside
    int hitTestScreenShotHandle(float x, float y) {
        RectF leftTopPathRectF = new RectF(startPoint.x - edgeMargin, startPoint.y - edgeMargin, startPoint.x + edgeMargin, startPoint.y + edgeMargin);
        RectF leftBottomPathRectF = new RectF(startPoint.x - edgeMargin, endPoint.y - edgeMargin, startPoint.x + edgeMargin, endPoint.y + edgeMargin);
        RectF rightTopPathRectF = new RectF(endPoint.x - edgeMargin, startPoint.y - edgeMargin, endPoint.x + edgeMargin, startPoint.y + edgeMargin);
        RectF rightBottomPathRectF = new RectF(endPoint.x - edgeMargin, endPoint.y - edgeMargin, endPoint.x + edgeMargin, endPoint.y + edgeMargin);

        // Corners are tested before the interior, so a touch near a corner resizes the rectangle
        // instead of moving it.
        if (leftTopPathRectF.contains(x, y)) {
            return 2;
        }
        if (leftBottomPathRectF.contains(x, y)) {
            return 3;
        }
        if (rightTopPathRectF.contains(x, y)) {
            return 4;
        }
        if (rightBottomPathRectF.contains(x, y)) {
            return 5;
        }
        // Uses screenShotRect as it was last computed by drawScreenShot.
        if (screenShotRect.contains(x, y)) {
            return 1;
        }
        return 0;
    }

    /**
     * Converts the screenshot rectangle from view pixels into page coordinates by dividing by the
     * zoom and mapping it through the page; returns null without a parent or when the page size is
     * empty.
     */
    protected RectF getScreenShotRectF() {
        if(parentView == null){
            return null;
        }
        ReaderView readerView = (CPDFReaderView) super.parentView;
        RectF screenshotRect = new RectF();
        // Dividing by the zoom gives unzoomed view coordinates: a 200 by 100 rectangle at zoom 2
        // becomes 100 by 50.
        TMathUtils.scaleRectF(this.screenShotRect, screenshotRect, 1f / getScaleValue());
        RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return null;
        }
        screenshotRect.set(page.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), screenshotRect));
        return screenshotRect;
    }

    public Bitmap getScreenshotBitmap() {
        return getScreenshotBitmap(3);
    }

    /**
     * Renders just the selected region into a new bitmap at scaleFactor times the page's zoom-1
     * size, whatever the current zoom is.
     */
    public Bitmap getScreenshotBitmap(@IntRange(from = 1, to = 6) int scaleFactor) {
        if (parentView == null) {
            return null;
        }
        if (screenShotRect.width() == 0 || screenShotRect.height() == 0) {
            return null;
        }
        float scaledValue = getScaleValue();
        float nsx = 1.0f / scaledValue;
        ReaderView readerView = (CPDFReaderView) super.parentView;
        RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
        RectF ssr = new RectF();
        // Removes the zoom from the selection: 200 by 100 px at zoom 2 becomes 100 by 50.
        TMathUtils.scaleRectF(screenShotRect, ssr, nsx);

        float viewWidth = pageSize.width() * scaleFactor;
        float viewHeight = pageSize.height() * scaleFactor;
        RectF scaleRect = new RectF();
        // Scaling by the factor sets the output size: 100 by 50 at factor 3 gives a 300 by 150
        // bitmap, while the whole page is rendered as if it were page size times 3.
        TMathUtils.scaleRectF(ssr, scaleRect, (float) scaleFactor);

        CPDFPage cpdfPage = readerView.getPDFDocument().pageAtIndex(getPageNum());

        // The bitmap is taken from Glide's bitmap pool at exactly the region's size, in ARGB_8888.
        Bitmap bitmap = Glide.get(getContext()).getBitmapPool().get((int) Math.abs(scaleRect.width()), (int) Math.abs(scaleRect.height()), Bitmap.Config.ARGB_8888);
        RectF cropRect = new RectF();
        TMathUtils.scaleRectF(cpdfPage.getCropBounds(), cropRect, (float) scaleFactor);
        // In crop mode, the region is offset by the scaled crop-box origin so the rendered pixels
        // match what the cropped page shows.
        if (readerView.isCropMode()) {
            readerView.getPDFDocument().renderPageScreenShotAtIndex(bitmap, (float) scaleFactor, getPageNum(), (int) viewWidth, (int) viewHeight,
                    (int) (scaleRect.left + cropRect.left), (int) (scaleRect.top + cropRect.top), (int) Math.abs(scaleRect.width()), (int) Math.abs(scaleRect.height()),
                    readerView.getReadBackgroundColor(), 255, 0, true, true);
        } else {
            readerView.getPDFDocument().renderPageAtIndex(bitmap, getPageNum(), (int) viewWidth, (int) viewHeight, (int)scaleRect.left, (int)scaleRect.top, (int) Math.abs(scaleRect.width()), (int) Math.abs(scaleRect.height()),
                    readerView.getReadBackgroundColor(), 255, 0, true, true);
        }
        return bitmap;
    }

    /**
     * Routes each touch event through the active mode; screenshot and ink-erase modes consume
     * every event, and other events pass from the focused annotation to the selection or edit
     * layer, then to the add-annotation helper, and always to the base view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(parentView == null){
            return false;
        }
        hasFocusedAnnot = focusedAnnot != null;
        CPDFReaderView readerView = (CPDFReaderView) super.parentView;
        CPDFReaderView.TouchMode touchMode = readerView.getTouchMode();

        // In screenshot mode every event is consumed here and nothing else on the page sees it.
        if (touchMode == CPDFReaderView.TouchMode.SCREENSHOT) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                editTextOpen = false;
                // Only one page may hold a screenshot selection, so touching down clears the
                // selections on the other page views.
                clearOtherPageScreenShotRects();
                int state = hitTestScreenShotHandle(event.getX(), event.getY());
                dragState = state;
                // A touch inside the rectangle starts a move and a touch on a corner starts a
                // resize; both remember the touch point. A touch outside starts a new rectangle
                // there.
                if (state == 1) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (state >= 2) {
                    downX = event.getX();
                    downY = event.getY();
                } else {
                    startPoint.set(event.getX(), event.getY());
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Any movement counts as a drag, which decides on ACTION_UP whether the screenshot
                // menu is shown.
                editTextOpen = true;
                if (dragState == 1) {
                    moveScreenShotRect(event.getX() - downX, event.getY() - downY);
                    downX = event.getX();
                    downY = event.getY();
                } else if (dragState >= 2) {
                    resizeScreenShotRect(event.getX() - downX, event.getY() - downY);
                    downX = event.getX();
                    downY = event.getY();
                } else {
                    endPoint.set(event.getX(), event.getY());
                }
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                dragState = 0;
                // Normalises the corners so the move and resize routines can treat startPoint as
                // the top-left corner.
                float minX = Math.min(startPoint.x, endPoint.x);
                float minY = Math.min(startPoint.y, endPoint.y);
                float maxX = Math.max(startPoint.x, endPoint.x);
                float maxY = Math.max(startPoint.y, endPoint.y);
                startPoint.x = minX;
                startPoint.y = minY;
                endPoint.x = maxX;
                endPoint.y = maxY;
                RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
                RectF screenshotRect = getScreenShotRectF();
                IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
                if (editTextOpen) {
                    if (contextMenuShowListener != null) {
                        // Page coordinates run bottom-up while the screen runs top-down, so the
                        // top and bottom are flipped against the page height before the rect goes
                        // to the menu listener. Because getScreenShotRectF returns null when
                        // parentView is null or the page size is empty, these lines need a
                        // listener and a valid page to be safe.
                        screenshotRect.top = Math.abs(pageSize.height()) - screenshotRect.top;
                        screenshotRect.bottom = Math.abs(pageSize.height()) - screenshotRect.bottom;
                        contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.ScreenShot, screenshotRect);
                    }
                } else {
                    // After a tap without a drag, the menu is dismissed and the selection is
                    // cleared if the tap landed outside it.
                    if (contextMenuShowListener != null) {
                        contextMenuShowListener.dismissContextMenu();
                    }
                    if (!screenShotRect.contains(event.getX(), event.getY())) {
                        clearScreenShotRect();
                    }
                }
                editTextOpen = false;
            }
            return true;
        }

        // While erasing ink in annotation mode, every valid ink impl receives the event, and the
        // event is consumed whatever they do.
        if (readerView.getViewMode() == CPDFReaderView.ViewMode.ANNOT
                && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {

            //erase ink annot
            if (annotationsLoaded.get() && annotImpls != null) {
                for (int i = 0; i < annotImpls.size(); i++) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if (annotImpl != null) {
                        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                        if (annotation != null && annotation.isValid()
                                && annotation.getType() == CPDFAnnotation.Type.INK) {
                            annotImpl.onTouchEvent(event);
                        }
                    }
                }
            }

            return true;
        }
        boolean result = false;
        // The focused annotation sees the event first; if it declines, it loses focus, its context
        // menu is dismissed and the page is redrawn.
        if (focusedAnnot != null) {
            result = focusedAnnot.onTouchEvent(event);
            if (!result) {
                focusedAnnot.setFocused(false);
                focusedAnnot = null;
                IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
                if (contextMenuShowListener != null) {
                    contextMenuShowListener.dismissContextMenu();
                }
                invalidate();
            }
        }

        // Outside edit mode, the text selection helper is created and attached on demand, then
        // gets events the annotation did not take.
        if (!editAreasReady.get()) {
            setupSelectionHelper();
            if (!result && selectionHelper != null) {
                result = selectionHelper.onTouchEvent(event);
            }
        } else {
            // In edit mode, the edit controller handles the event first, and the edit selection
            // helper gets it only if the controller declined.
            EditAreaController editPageHelper = getEditPageHelper();
            if (editPageHelper != null) {
                result = editPageHelper.handleTouch(this, event);
            }

            setupEditSelectionHelper();
            if (!result && editSelectionHelper != null) {
                result = editSelectionHelper.onTouchEvent(event);
            }
        }

        // While an annotation type is chosen for adding, unhandled events are consumed and passed
        // to the attach helper.
        if (!result && isAnnotFocusedInAddMode()) {
            result = true;
            if (ensureAttachHelper()) {
                boolean attachHandled = annotAttachHelper.onTouchEvent(event);
                // A down event the attach helper takes removes annotation focus across the whole
                // reader before drawing begins.
                if (attachHandled && event.getAction() == MotionEvent.ACTION_DOWN && parentView != null) {

                    if(parentView instanceof CPDFReaderView){
                        CPDFReaderView pdfReaderView = (CPDFReaderView) parentView;
                        pdfReaderView.removeAllAnnotFocus();
                    }
                }
                // An up event the attach helper did not take is treated as a single tap, so
                // existing annotations can still be selected.
                if (!attachHandled) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        handleSingleTap(event.getX(), event.getY());
                    }
                }
            }
        }
        // The base view always receives the event, and its result is combined with the result
        // above.
        result |= super.onTouchEvent(event);

        // dirtyFlag marks a gesture in progress, from a consumed down event until up or cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN && result) {
            dirtyFlag = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dirtyFlag = false;
        }

        return result;
    }

    /**
     * Unfocuses every loaded annotation impl and clears focusedAnnot even when the list is not
     * loaded.
     */
    public void removeAllFocus() {
        if (annotationsLoaded.get() && annotImpls != null) {
            int size = annotImpls.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if (annotImpl != null) {
                        annotImpl.setFocused(false);
                    }
                }
            }
        }
        focusedAnnot = null;
        invalidate();
    }


    /**
     * Outside edit mode, offers the tap to annotations from the top one down and focuses the first
     * that accepts it; in edit mode it selects the edit area under the tap or creates a new area
     * there, and then always consumes the tap.
     */
    protected boolean handleSingleTap(float x, float y) {
        boolean retVal = false;
        CPDFReaderView readerView = null;
        if (parentView != null) {
            if (parentView instanceof CPDFReaderView) {
                readerView = (CPDFReaderView) parentView;
            }
        }
        CPDFAnnotation.Type filterType = readerView.getCurrentFocusedType();

        // When the reader forbids modifying annotations while adding one, the tap proceeds only if
        // no annotation type is chosen or the chosen type is LINK.
        if (!readerView.isCanModifyWhenAddAnnot()) {
            if (filterType == CPDFAnnotation.Type.UNKNOWN || filterType == CPDFAnnotation.Type.LINK) {

            } else {
                return retVal;
            }
        }

        float scaleValue = super.scaleValue;
        // Annotation impls expect coordinates at zoom 1, so the tap is divided by the zoom.
        float pageX = x / scaleValue;
        float pageY = y / scaleValue;
        // Taps go to annotations only once they are loaded and the reader is not in edit mode.
        if (annotationsLoaded.get() && !parentView.isEditMode()) {
            if (annotImpls != null) {
                int size = annotImpls.size();
                if (size > 0) {
                    // Walks from the top-drawn impl down; once one accepts the tap, every later
                    // impl is unfocused.
                    for (int i = size - 1; i >= 0; i--) {
                        CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                        if (annotImpl != null) {
                            if (retVal) {
                                annotImpl.setFocused(false);
                            } else {
                                CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                                if (annotation != null && annotation.isValid()) {
                                    CPDFAnnotation.Type type = annotation.getType();

                                    if (filterType != CPDFAnnotation.Type.UNKNOWN) {
                                        if (filterType == type && type == CPDFAnnotation.Type.WIDGET) {
                                            CPDFWidget widget = (CPDFWidget) annotation;
                                            widget.getWidgetType();
                                            readerView.getCurrentFocusedFormType();
                                        }
                                    }
                                    //skip read-only or hidden widgets (unless in form mode) and stamps
                                    if ((type != CPDFAnnotation.Type.WIDGET
                                            || (!annotation.isReadOnly() && !annotation.isHidden())
                                            || ((CPDFReaderView) parentView).getViewMode() == CPDFReaderView.ViewMode.FORM)
                                            && (type != CPDFAnnotation.Type.STAMP || (!annotation.isReadOnly() && !annotation.isHidden()))) {
                                        // With LINK as the chosen type, only link annotations
                                        // receive the tap; with any other type every annotation
                                        // that passed the filter above does.
                                        if (filterType != CPDFAnnotation.Type.LINK
                                                || filterType == CPDFAnnotation.Type.LINK && type == CPDFAnnotation.Type.LINK) {
                                            retVal |= annotImpl.onSingleTapUp(pageX, pageY);
                                        }
                                        if(retVal){
                                            annotation = annotImpl.onGetAnnotation();
                                            // focusedAnnot is updated only when the impl that
                                            // accepted the tap also reports itself focused.
                                            if(annotation != null && annotation.isValid() && annotImpl.isFocused()){
                                                focusedAnnot = annotImpl;
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }
                }
            }

        }else if (parentView.isEditMode()){
            // In edit mode the tap always counts as handled.
            retVal = true;
            EditAreaController editPageHelper = getEditPageHelper();
            if (editPageHelper != null) {
                int editState = editPageHelper.getEditState();
                // Edit areas are hit-tested with zoomed view coordinates, while new areas below
                // are placed with the unzoomed pageX and pageY.
                boolean selected = editPageHelper.selectAreaAt(x, y, this, editAreas);
                // When the controller is not in state 12 and no area was hit, a new area is
                // created according to the load type: 1 adds a text area at the tap, 2 opens the
                // image selector.
                if (editState != 12 && !selected) {
                    int loadType = readerView.getLoadType();
                    if (loadType == 1) {
                        addEditTextArea(new PointF(pageX, pageY), "Arial", 25f, Color.BLACK, 255, false, false, CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft);
                    } else if (loadType == 2) {
                        // The tap point and page number are stored on the reader before the image
                        // selector opens, so the chosen image can be placed there.
                        CPDFReaderView.SelectImageCallback callback = readerView.getSelectImageCallback();
                        if (callback != null) {
                            ((CPDFReaderView) super.parentView).setAddImagePoint(new PointF(pageX, pageY));
                            ((CPDFReaderView) super.parentView).setAddImagePage(getPageNum());
                            callback.openImageSelector();
                        }
                    }


                }
            }

        }


        invalidate();
        return retVal;
    }

    /**
     * Finds the impl whose annotation is this exact widget object (reference comparison) and
     * refreshes it; returns false when the widget is invalid, impls are not loaded, or none
     * matches.
     */
    public boolean refreshSignatureWidget(CPDFSignatureWidget signatureWidget) {
        if (signatureWidget == null || !signatureWidget.isValid()) {
            return false;
        }
        if (annotationsLoaded.get() && annotImpls != null) {
            int size = annotImpls.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if (annotImpl != null && annotImpl instanceof CPDFSignatureWidgetImpl) {
                        CPDFSignatureWidgetImpl signatureWidgetimpl = (CPDFSignatureWidgetImpl) annotImpl;
                        if (signatureWidgetimpl.onGetAnnotation() == signatureWidget) {
                            signatureWidgetimpl.refresh();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * After a one-second delay, marks every loaded impl dirty and redraws; nothing happens if the
     * list is empty or not loaded when the delay ends.
     */
    public void invalidateAnnotation() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (annotationsLoaded.get() && annotImpls != null) {
                    int size = annotImpls.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                            if (annotImpl != null) {
                                annotImpl.isDirty = true;

                            }
                        }
                        invalidate();
                    }

                }
            }
        }, 1000);
    }

    /**
     * Deletes the impl's annotation and, when undo is enabled, records a REMOVE change carrying
     * the annotation's native index.
     */
    public void deleteAnnotation(CPDFBaseAnnotImpl baseAnnotImpl) {
        if (baseAnnotImpl == null) {
            return;
        }
        CPDFAnnotation annotation = baseAnnotImpl.onGetAnnotation();
        if (annotation == null) {
            return;
        }
        // The native index is read before the annotation is deleted, and that value is stored in
        // the undo record.
        int annotIndexFromNative = annotation.getAnnotIndexFromNative();
        deleteAnnotation(annotation);
        
        if (parentView != null && ((CPDFReaderView) parentView).getUndoManager() != null) {
            if (((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                CPDFAnnotationChange change;
                change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, getPageNum());
                change.setAnnotIndex(annotIndexFromNative);
                ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).recordChange(baseAnnotImpl, change);
            }
        }
    }

    /**
     * Removes the annotation from the page and then drops the first impl whose annotation equals
     * it; an invalid annotation is ignored.
     */
    public void deleteAnnotation(CPDFAnnotation annotation) {
        if(annotation == null || !annotation.isValid()){
            return;
        }
        // Loads the page from the document when none is cached yet.
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (page.deleteAnnotation(annotation)) {
            int position = -1;
            if (annotImpls != null) {
                int snapshotSize = annotImpls.size();
                for (int i = 0; i < snapshotSize; i++) {
                    CPDFBaseAnnotImpl snapshotImpl = annotImpls.get(i);
                    if (snapshotImpl != null) {
                        CPDFAnnotation type = snapshotImpl.onGetAnnotation();
                        // The variable named type holds the impl's annotation, compared with
                        // equal.
                        if(type.equal(annotation)){
                            position = i;
                            break;
                        }
                    }
                }
                // When no impl matched, position is still -1, removal throws, and the catch leaves
                // the list unchanged.
                try {
                    annotImpls.remove(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Focus is cleared whichever annotation was focused, and the page is redrawn.
                focusedAnnot = null;
                invalidate();
            }
        }
        // Text selections are cancelled even when the page did not delete the annotation.
        if (selectionHelper != null) {
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Adds with an undo record and without sorting.
     */
    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean select) {
        return addAnnotation(annotation, select, true, false);
    }

    /**
     * Builds an impl for an annotation already on the page, stamps both dates with now, adds it to
     * annotImpls, optionally records undo, notifies the reader's add callback and optionally
     * selects it; returns null on any failed precondition.
     */
    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean select, boolean recordUndo, boolean ordered) {
        if (parentView == null) {
            return null;
        }
        if (document == null) {
            return null;
        }
        if (annotImpls == null) {
            return null;
        }
        if (annotation == null || !annotation.isValid()) {
            return null;
        }
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        CPDFPage loadedPage = document.pageAtIndex(getPageNum());
        if (loadedPage == null || !loadedPage.isValid()) {
            return null;
        }
        // Builds the builder on demand from the reader's registry, as the background load does.
        if (annotImplBuilder == null) {
            CPDFAnnotImplRegistry factory = readerView.getAnnotImplRegistry();
            if (factory == null) {
                return null;
            }
            annotImplBuilder = new CPDFAnnotationImplBuilder(factory);
        }
        CPDFBaseAnnotImpl annotImpl = annotImplBuilder.build(
                readerView,
                this,
                loadedPage,
                annotation);
        if (annotImpl == null) {
            return null;
        }
        // Both the creation and modification dates are set to the current time, replacing any
        // earlier creation date.
        annotation.setCreationDate(TTimeUtil.getCurrentDate());
        annotation.setRecentlyModifyDate(TTimeUtil.getCurrentDate());
        annotImpls.add(annotImpl);
        // With ordered, impls are sorted by annotIndex so drawing and hit order follow the page's
        // order: indices 0 and 2 plus a new 1 become 0, 1, 2. A failed sort leaves the order as
        // appended.
        if (ordered) {
            try {
                Collections.sort(annotImpls,
                        (o1, o2) -> o1.annotIndex - o2.annotIndex);
            } catch (Exception ignored) {
            }
        }
        // With recordUndo and an enabled undo manager, an INSERT change is recorded for this page.
        if (recordUndo) {
            if (readerView.getUndoManager() != null && readerView.getUndoManager().isEnable()) {
                ((AnnotationUndoManager) readerView.getUndoManager()).recordChange(
                        annotImpl, new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT, getPageNum())
                );
            }
        }
        CPDFAddAnnotCallback addAnnotCallback = readerView.getPdfAddAnnotCallback();
        if (addAnnotCallback != null) {
            addAnnotCallback.onAddAnnotation(this, annotImpl);
        }
        // Selecting focuses the new impl and opens the Create context menu at its rectangle.
        if (select) {
            focusedAnnot = annotImpl;
            annotImpl.setFocused(true);
            showCreateAnnotMenu(annotImpl);
        }
        invalidate();
        return annotImpl;
    }

    /**
     * Returns another impl in the list that wraps the same annotation as the argument, or null; an
     * impl with the same hashCode counts as the argument itself and is skipped.
     */
    public CPDFBaseAnnotImpl judgeDirtyAnnotation(CPDFBaseAnnotImpl baseAnnotImpl) {
        if (baseAnnotImpl == null || baseAnnotImpl.onGetAnnotation() == null || annotImpls == null) {
            return null;
        }
        for (CPDFBaseAnnotImpl annotChange : annotImpls) {
            if (annotChange != null && baseAnnotImpl.onGetAnnotation().equal(annotChange.onGetAnnotation())) {
                if (baseAnnotImpl.hashCode() == annotChange.hashCode()) {
                    continue;
                }
                return annotChange;
            }
        }
        return null;
    }

    /**
     * Returns the first loaded impl whose annotation equals the given one, or null.
     */
    public CPDFBaseAnnotImpl getAnnotImpl(CPDFAnnotation changeAnnot) {
        if (changeAnnot != null) {
            if (annotImpls == null) {
                return null;
            }
            for (CPDFBaseAnnotImpl annotImpl : annotImpls) {
                if (annotImpl != null) {
                    if (changeAnnot.equal(annotImpl.onGetAnnotation())) {
                        return annotImpl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getAnnotImpl, but by an id compared through the annotation's equal(long).
     */
    protected CPDFBaseAnnotImpl findAnnotImpl(long listenerId) {
        if (annotImpls == null) {
            return null;
        }
        for (CPDFBaseAnnotImpl annotImpl : annotImpls) {
            if (annotImpl != null) {
                if (annotImpl.onGetAnnotation().equal(listenerId)) {
                    return annotImpl;
                }
            }
        }
        return null;
    }

    /**
     * Opens the input box with the Create menu type, which shows no menu for free text.
     */
    public void createInputBox(CPDFBaseAnnotImpl annotImpl) {
        createInputBox(annotImpl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Shows the overlay edit text over a text widget or free-text annotation and commits the typed
     * text when it loses focus; other annotation types only get the shared setup.
     */
    public void createInputBox(CPDFBaseAnnotImpl annotImpl, IContextMenuShowListener.ContextMenuType contextMenuType) {
        if (parentView == null) {
            return;
        }
        if (annotImpl == null) {
            return;
        }
        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
        if (annotation == null) {
            return;
        }
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        // Target area in zoomed view pixels: the annotation rectangle converted from page
        // coordinates and scaled by the zoom.
        RectF area = new RectF();
        area.set(page.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect()));
        TMathUtils.scaleRectF(area, area, scaleValue);

        ensureEditText();

        if (annotation instanceof CPDFTextWidget) {
            // The impl is hidden while typing so its appearance does not show under the edit text;
            // losing focus shows it again.
            annotImpl.setVisible(false);
            CPDFTextWidget textWidget = (CPDFTextWidget) annotation;
            editText.setArea(area);
            int bgColor = textWidget.getFillColor();
            if (bgColor == Color.TRANSPARENT) {
                // A transparent widget fill is replaced with a fixed opaque colour so the input
                // box is visible.
                bgColor = Color.parseColor("#FFE9EAFC");
            }
            editText.setBgColor(bgColor, 255);
            editText.setBorderColor(textWidget.getBorderColor());
            editText.setBorderWidth(textWidget.getBorderWidth());
            // OR-ing with 0xFF000000 makes the font colour fully opaque whatever alpha it held.
            editText.setTextColor(0xFF000000| textWidget.getFontColor());
            Typeface typeface = CPDFTextAttribute.FontNameHelper.getTypeface(getReaderView().getContext(), textWidget.getFontName());
            editText.setTypeface(typeface);
            if(!textWidget.isMultiLine()){
                // Single-line fields are centred vertically by top padding: an area 60 px tall
                // with a 20-unit layout at zoom 2 gets (60 - 40) / 2 = 10 px.
                editText.setPadding(0,
                        (int)((area.bottom - area.top - ((CPDFTextWidgetImpl) annotImpl).getstaticLayoutHeight() * scaleValue) / 2),
                        0,
                        0);
            }

            CPDFTextAlignment alignment = textWidget.getTextAlignment();
            Layout.Alignment align;
            // Left alignment and any value without its own case map to ALIGN_NORMAL.
            switch (alignment){
                case ALIGNMENT_LEFT:
                default:
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case ALIGNMENT_RIGHT:
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                case ALIGNMENT_CENTER:
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
            }
            editText.setSingleLine(!textWidget.isMultiLine());
            editText.setAlign(align);
            editText.setText(textWidget.getText());
            int inputType = editText.getInputType();
            // Password fields add the password variation to the current input type.
            if(textWidget.isPassword()){
                editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if(!textWidget.isMultiLine()){
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            editText.setVisibility(VISIBLE);
            float fontSize = textWidget.getFontSize();
            // A font size below 0.5 is replaced by 12 and written back to the widget, so a size of
            // 0.3 becomes 12.
            if (Math.abs(fontSize) < 0.5) {
                fontSize = 12f;
                textWidget.setFontSize(fontSize);
            }
            // The size is given in pixels and multiplied by the zoom so the text matches the
            // rendered page.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scaleValue);
            if (!annotImpl.onGetAnnotation().isReadOnly()) {
                inputTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                editText.addTextChangedListener(inputTextWatcher);
            }

            // On focus loss the typed text is written to the widget, its appearance is
            // regenerated, the impl is shown again and the page is redrawn.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    annotImpl.setVisible(true);
                    textWidget.setText(editText.getText().toString());
                    annotImpl.isDirty = true;
                    textWidget.updateAp();
                    annotImpl.onAnnotAttrChange();
                    invalidate();
                }
            });

            // Done removes focus from every annotation, which makes this edit text lose focus and
            // commit; returning false leaves the action's default handling in place.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(this.parentView instanceof CPDFReaderView){
                        ((CPDFReaderView) this.parentView).removeAllAnnotFocus();
                    }
                    return false;
                }
                return false;
            });

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            requestLayout();
            invalidate();
            // Focus is requested after a post, once the layout pass has placed the view, and the
            // cursor moves to the end of the text.
            post(() -> {
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
            });
        } else if (annotation instanceof CPDFFreetextAnnotation) {
            // Free text uses a transparent, borderless multi-line overlay that grows with its
            // content.
            annotImpl.setVisible(false);
            CPDFFreetextAnnotation freetextAnnotation = (CPDFFreetextAnnotation) annotation;
            CPDFTextAttribute freetextDa = freetextAnnotation.getFreetextDa();

            Typeface typeface = CPDFTextAttribute.FontNameHelper.getTypeface(getContext(), freetextDa.getFontName());
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(freetextDa.getFontSize() * scaleValue);
            editText.setPadding(0, 0, 0, 0);
            editText.setAlign(Layout.Alignment.ALIGN_NORMAL);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBgColor(Color.WHITE, 0);
            editText.setBorderColor(Color.TRANSPARENT);
            // The colour is the RGB part of the text colour with the annotation's alpha in the top
            // byte: 0xFF3366 with alpha 128 gives 0x80FF3366.
            editText.setTextColor(0xFFFFFF &freetextDa.getColor() | freetextAnnotation.getAlpha() << 24);
            editText.setVisibility(VISIBLE);
            editText.setText(freetextAnnotation.getContent());
            editText.setSelection(editText.getText().toString().length());

            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, freetextDa.getFontSize() * scaleValue);
            editText.setTypeface(typeface);
            editText.setLineSpacing(0, 1);
            editText.setIncludeFontPadding(true);

            // Sizes the overlay from the annotation area now, and the watcher below repeats this
            // after every change so the box grows with the text.
            layoutEditText(area);

            inputTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    layoutEditText(area);
                }
            };
            editText.addTextChangedListener(inputTextWatcher);

            editText.setOnFocusChangeListener((v, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    if (parentView == null) {
                        return;
                    }
                    annotImpl.setVisible(true);
                    CPDFAnnotation annotationFocus = annotImpl.onGetAnnotation();
                    if (annotationFocus == null || !annotationFocus.isValid()) {
                        return;
                    }
                    String contents = editText.getText().toString();
                    // Emptying the text deletes the whole annotation, with an undo record when
                    // undo is enabled.
                    if(TextUtils.isEmpty(contents)){
                        deleteAnnotation(annotImpl);
                        return;
                    }
                    RectF focusPageSize = parentView.getPageNoZoomSize(getPageNum());
                    if (focusPageSize.isEmpty()) {
                        return;
                    }
                    if (page == null) {
                        page = document.pageAtIndex(pageNum);
                        if (page == null) {
                            return;
                        }
                    }
                    // The overlay's final area is divided by the zoom and converted back to page
                    // coordinates so the annotation's rectangle follows the grown box.
                    RectF editTextArea = new RectF();
                    editTextArea.set(editText.getArea());
                    TMathUtils.scaleRectF(editTextArea, editTextArea, 1 / scaleValue);
                    editTextArea.set(page.convertRectToPage(parentView.isCropMode(), focusPageSize.width(), focusPageSize.height(), editTextArea));

                    freetextAnnotation.setContentAndRect(
                           contents,
                            editTextArea
                    );
                    annotationFocus.updateAp();
                    annotImpl.onAnnotAttrChange();
                    // Turns attribute-change listening back on for the annotation once its content
                    // and rectangle have been written.
                    annotationFocus.enableListenAttrChanged();
                }

                invalidate();
            });

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            requestLayout();
            invalidate();
            post(() -> editText.requestFocus());

            // The context menu opens only when the caller asked for the FreeTextEdit menu type.
            if(contextMenuType == IContextMenuShowListener.ContextMenuType.FreeTextEdit){
                showAnnotContextMenu(annotImpl, contextMenuType);
            }
        }
    }

    /**
     * Hides the overlay; clearing focus runs the focus listener, which commits the current text
     * when the view had focus.
     */
    public void cancelInput() {
        if (editText != null) {
            editText.removeTextChangedListener(inputTextWatcher);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setVisibility(GONE);
        }
    }

    /**
     * Shows the keyboard for the overlay edit text with SHOW_FORCED, or hides it using this view's
     * window token.
     */
    public void showOrHideSoftKeyboard(boolean show) {
        if (inputMethodManager != null) {
            if (show) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * Sets the controller's selected area; when the first area becomes selected after none was,
     * the context-menu helper is pointed at this page view.
     */
    protected void setCurrentFocusArea(CPDFEditArea area) {
        EditAreaController helper = getEditPageHelper();
        if (helper == null) {
            return;
        }
        // The listener is cast to CPDFContextMenuShowHelper, so this step relies on the reader
        // using that implementation.
        if (helper.getSelectedArea() == null) {
            if (area != null) {
                CPDFContextMenuShowHelper contextMenuShowHelper = (CPDFContextMenuShowHelper) ((CPDFReaderView) parentView).getContextMenuShowListener();
                if (contextMenuShowHelper != null) {
                    contextMenuShowHelper.setPageView(this);
                }
            }
        }
        helper.setSelectedArea(area);
    }

    /**
     * Editing is exited and the state reset before the remaining-focus check. State 11 (area
     * selected) is set only if a focus area is still set after that reset.
     */
    protected void clearEditState() {
        EditAreaController helper = getEditPageHelper();
        if (helper != null) {
            helper.exitCursorMode();
            helper.detach();
            if (helper.getSelectedArea() != null) {
                helper.setEditState(11);
            }
        }
    }

    /**
     * Forwards the edit page's undo and redo availability to the reader's edit manager.
     */
    @Override
    public void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        readerView.getEditManager().onUndoRedoCallback(pageIndex, canUndo, canRedo);
    }

    /**
     * Each UI update counts in instanceCounter; the child edit page refreshes at once when more
     * than 10 ms have passed, otherwise a refresh message is queued. Two calls 3 ms apart: the
     * first refreshes and resets the counter, the second posts a message that retries every 10 ms
     * until the window has passed.
     */
    @Override
    public void onUpdateUI(int pageIndex) {
        instanceCounter++;
        if (shouldThrottle(10L, true)) {
            refreshChildEditPage(pageIndex);
        } else {
            postPageRefreshMessage(pageIndex, false);
        }
    }

    /**
     * Returns the live list, not a copy, so changes by callers are seen by drawing and hit
     * testing.
     */
    CopyOnWriteArrayList<CPDFEditArea> getEditAreas() {
        return editAreas;
    }

    /**
     * Applies an action to the current text selection: markup and redaction actions create an
     * annotation covering every selected rectangle, COPY puts the text on the clipboard, and the
     * edit actions start content editing.
     */
    public void operateSelections(SelectFuncType selectFuncType) {
        CPDFReaderView readerView = this.getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFDocument pdfDocument = readerView.getPDFDocument();
        if (pdfDocument == null) {
            return;
        }
        CPDFPage pdfPage = pdfDocument.pageAtIndex(this.getPageNum());
        if (pdfPage == null) {
            return;
        }
        CPDFTextPage textPage = pdfPage.getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return;
        }
        CPDFReaderAttribute readerAttribute = readerView.getReaderAttribute();
        if (readerAttribute == null) {
            return;
        }
        CPDFAnnotAttribute annotAttribute = readerAttribute.getAnnotAttribute();
        if (annotAttribute == null) {
            return;
        }
        ISelectionHelper helper = this.getSelectionHelper();
        if (helper == null) {
            return;
        }
        List<CPDFTextSelection> textSelections = helper.getSelections();
        if (textSelections == null || textSelections.size() <= 0) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(this.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        // Union of all selected rectangles in view coordinates, later converted to become the
        // annotation rectangle.
        RectF allRect = new RectF();
        int selSize = textSelections.size();
        // One quad per selection, in selection order; a null selection leaves a null slot in the
        // array.
        RectF[] quadRect = new RectF[textSelections.size()];
        StringBuilder selectText = new StringBuilder();
        for (int i = 0; i < selSize; i++) {
            CPDFTextSelection textSelection = textSelections.get(i);
            if (textSelection == null) {
                continue;
            }
            RectF rectF = new RectF(textSelection.getRectF());
            RectF tmpRect = pdfPage.convertRectFromPage(//
                    readerView.isCropMode(),
                    pageSize.width(), //
                    pageSize.height(), //
                    rectF//
            );
            // The union is built in view space, where top is less than bottom, because RectF.union
            // and isEmpty ignore rectangles whose top is not less than their bottom.
            if (allRect.isEmpty()) {
                allRect.set(tmpRect);
            } else {
                allRect.union(tmpRect);
            }

            // Quads are kept in the page coordinates that the selection reports.
            quadRect[i] = new RectF(textSelection.getRectF());

            // Texts of all selections are joined with no separator between them.
            String pageText = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(pageText)) {
                selectText.append(pageText);
            }
        }
        RectF annotRect = pdfPage.convertRectToPage(//
                readerView.isCropMode(),
                pageSize.width(), //
                pageSize.height(), //
                allRect//
        );


        // Each markup type takes its colour and alpha from the reader's annotation attributes,
        // regenerates its appearance, is added without being selected (with an undo record), and
        // the selection is cleared.
        if (selectFuncType == SelectFuncType.HIGHLIGHT) {
            CPDFHighlightAnnotation annotation = (CPDFHighlightAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getHighlightAttr().getColor());
            annotation.setAlpha(annotAttribute.getHighlightAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.UNDERLINE) {
            CPDFUnderlineAnnotation annotation = (CPDFUnderlineAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.UNDERLINE);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getUnderlineAttr().getColor());
            annotation.setAlpha(annotAttribute.getUnderlineAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.STRIKEOUT) {
            CPDFStrikeoutAnnotation annotation = (CPDFStrikeoutAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.STRIKEOUT);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getStrikeoutAttr().getColor());
            annotation.setAlpha(annotAttribute.getStrikeoutAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.SQUIGGLY) {
            CPDFSquigglyAnnotation annotation = (CPDFSquigglyAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.SQUIGGLY);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getSquigglyAttr().getColor());
            annotation.setAlpha(annotAttribute.getSquigglyAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.REDACTION) {
            CPDFRedactAnnotation annotation = (CPDFRedactAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.REDACT);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setFillColor(annotAttribute.getRedactionAttr().getFillColor());
            annotation.setTextDa(annotAttribute.getRedactionAttr().getTextAttribute());
            annotation.setOutlineColor(annotAttribute.getRedactionAttr().getOutlineColor());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
            // Layout is requested only after a redaction.
            this.requestLayout();
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT_IMAGE) {
            // The edit-mode actions start editing through the edit manager and leave the text
            // selection in place.
            CPDFEditManager editManager = readerView.getEditManager();
            editManager.beginEdit(3);
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT) {
            CPDFEditManager editManager = readerView.getEditManager();
            editManager.beginEdit(1);
        } else if (selectFuncType == SelectFuncType.EDIT_IMAGE) {
            CPDFEditManager editManager = readerView.getEditManager();
            editManager.beginEdit(2);
        } else if (selectFuncType == SelectFuncType.COPY) {
            // Copy happens only for non-empty text, but the selection is cleared either way.
            if (!TextUtils.isEmpty(selectText.toString())) {
                // Copy the selected text to the clipboard
                CPDFTextUtils.setClipData(this.getContext(), "BririZo", selectText.toString());
            }
            helper.cancelSelections();
        }
    }

    /**
     * After the page resets, picks up the attach helper the reader holds for this page and
     * schedules selection-helper setup and an annotation refresh for when the main thread is idle.
     */
    @Override
    protected void onPageReset() {
        super.onPageReset();
        IAnnotAttachHelper helper = (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageNum);
        if (helper != null) {
            annotAttachHelper = helper;
            if (parentView != null) {
                annotAttachHelper.onInit((CPDFReaderView) parentView, this);
            }
        }
        // Looper.getQueue exists from API 23; older versions post delayedTask, which skips the
        // annotation refresh.
        if (Build.VERSION.SDK_INT >= 23) {
            this.getContext().getMainLooper().getQueue().addIdleHandler(idleCallback);
        } else {
            this.post(delayedTask);
        }
    }


    /**
     * Cancels pending jobs and scheduled setup, detaches both selection helpers, releases every
     * annotation impl and empties the edit areas, so nothing keeps working on the released
     * document.
     */
    @Override
    protected void releaseDocument() {
        super.releaseDocument();
        annotAttachHelper = null;
        if (parentView != null) {
            parentView.worker.clear(annotationJob);
            annotationJob = null;
            parentView.worker.clear(editJob);
            editJob = null;
            parentView.worker.clear(refreshJob);
            refreshJob = null;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            this.getContext().getMainLooper().getQueue().removeIdleHandler(idleCallback);
        } else {
            this.removeCallbacks(delayedTask);
        }

        if(selectionHelper != null && selectionHelper.isAttached()){
            selectionHelper.onDetach();
        }
        if(editSelectionHelper != null && editSelectionHelper.isAttached()){
            editSelectionHelper.onDetach();
        }

        // Each impl's release is called here, but the list itself is not emptied.
        if(annotImpls != null){
            for (Object annotImpl : annotImpls) {
                CPDFBaseAnnotImpl annotImpl1 = (CPDFBaseAnnotImpl) annotImpl;
                if(annotImpl1 != null){
                    annotImpl1.release();
                }
            }
        }
        // Edit areas are cleared in place and editAreasReady set false so drawing and touches
        // return to the non-edit path.
        if(editAreas != null){
            editAreas.clear();
        }
        editAreasReady.set(false);
    }

    /**
     * Marks the page for a full annotation rebuild, reloads edit areas with undo binding, and then
     * applies any pending touch point.
     */
    public void beginEdit(int editType) {
        editMode = true;

        enqueueEditJob(true, () -> {
            if (pendingEditPoint != null) {
                PointF pt = pendingEditPoint;
                // The pending point is in view coordinates and goes through the normal tap path,
                // which selects or creates an area there before EDIT opens it for typing.
                handleSingleTap(pt.x, pt.y);
                // open the text area at the pending point for editing
                this.operateEditTextArea(EditTextAreaFuncType.EDIT);
                pendingEditPoint = null;
            }
            invalidate();
        });
    }

    /**
     * Reloads edit areas without rebinding undo, and the job clears the current selection before
     * redrawing.
     */
    public void changeEditType() {
        enqueueEditJobWithCallback(() -> {
            invalidate();
        });
    }

    /**
     * Leaves edit mode for this page; the edit area list is emptied in place because helpers keep
     * a reference to it.
     */
    public void endEdit() {
        pendingEditPoint = null;
        editAreasReady.set(false);
        if (editAreas != null) {
            editAreas.clear();
        }
        invalidate();
    }

    /**
     * Returns true when more than interval milliseconds have passed since the shared timestamp;
     * with increase, it stores the current time and resets the call counter. Last accepted at 1000
     * ms: 1012 passes and becomes the new mark, 1015 is then refused.
     */
    private boolean shouldThrottle(long interval, boolean increase) {
        if ((System.currentTimeMillis() - idCounter) > interval) {
            if (increase) {
                idCounter = System.currentTimeMillis();
                instanceCounter = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the overlay edit text and input-method manager on first use, then makes sure the
     * edit text is a child of this view.
     */
    private void ensureEditText() {
        if (editText == null) {
            inputMethodManager = (InputMethodManager) this.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            editText = new CPDFEditText(getContext());
            editText.setVisibility(GONE);
        }
        // addView throws when the child still has a parent, so a detached edit text is first
        // removed from this view before being added again.
        if (!editText.isAttachedToWindow()) {
            if (editText.getParent() != null) {
                this.removeView(editText);
            }
            this.addView(editText);
        }
    }

    /**
     * The finally block attaches the helper even if handing over the document throws.
     */
    private void setupSelectionHelper() {
        try {
            if (selectionHelper == null) {
                selectionHelper = new CPDFPageSelections(getContext(), this);
            }
            ((CPDFPageSelections) selectionHelper).setPDFDocument(document);
        } finally {
            if (!selectionHelper.isAttached()) {
                selectionHelper.onAttach();
            }
        }
    }
    /**
     * Creates and attaches the edit selection helper, applies handle drawables from the edit
     * config, and gives it the live editAreas list; a disabled reader skips all of this.
     */
    private void setupEditSelectionHelper() {
        if (parentView == null) {
            return;
        }
        CPDFReaderView readerView = ((CPDFReaderView) parentView);
        // A disabled reader leaves the edit selection helper untouched.
        if(!readerView.isEnabled()){
            return;
        }
        try {
            if (editSelectionHelper == null) {
                editSelectionHelper = new CPDFEditPageSelections(getContext(), this);
            }
            ((CPDFEditPageSelections) editSelectionHelper).setPDFDocument(document);
            CPDFEditManager editManager = readerView.getEditManager();
            // A return inside the try still runs the finally block, so the helper gets attached,
            // but setEditArea below is then skipped when the reader has no edit manager.
            if(editManager == null){
                return;
            }
            CPDFEditConfig.Builder configBuilder = editManager.getEditConfigBuilder();
            if(configBuilder != null){
                CPDFEditConfig editConfig = configBuilder.build();
                if(editConfig != null){
                    updateSelectionDrawable(editConfig.getSelectLeftDrawableRes(), editConfig.getSelectRightDrawableRes());
                }
            }
        } finally {
            if (!editSelectionHelper.isAttached()) {
                editSelectionHelper.onAttach();
            }
        }

        ((CPDFEditPageSelections) editSelectionHelper).setEditArea(editAreas);
    }

    /**
     * Reloads the page from the document when the cached one is missing or invalid; returns
     * whether a valid page is available.
     */
    private boolean loadCurrentPage() {
        if (page == null || !page.isValid()) {
            if (document == null) {
                return false;
            }
            page = document.pageAtIndex(pageNum);
            return page != null && page.isValid();
        }
        return true;
    }

    /**
     * Only runs while the reader is in edit mode. doInBackground optionally registers this view
     * for edit undo and redo, then loads edit areas; onFinish runs on the post-execute side after
     * the ready flag is set.
     */
    private void enqueueEditJob(final boolean bindUndoRedo, final Runnable onFinish) {
        if (parentView == null || !parentView.isEditMode()) {
            return;
        }
        // Any pending edit job is replaced. editAreasReady stays false until the new job has loaded
        // edit areas on the worker, and it only becomes true again in onPostExecute.
        parentView.worker.clear(editJob);
        annotationJob = null;
        editAreasReady.set(false);
        editJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Binding undo registers this view with the edit page, so onUndoRedoCallback and
                // onUpdateUI start receiving notifications.
                if (bindUndoRedo) {
                    bindEditUndoRedo();
                }
                loadEditAreas(true);
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                editAreasReady.set(true);
                // Runs after editAreasReady is set, so the callback sees the loaded areas.
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        };
        parentView.worker.enqueue(editJob);
    }

    /**
     * Same reload as enqueueEditJob without undo binding, but the finished job also clears the
     * controller's selected area before the callback runs.
     */
    private void enqueueEditJobWithCallback(final Runnable callback) {
        if (parentView == null || !parentView.isEditMode()) {
            return;
        }
        parentView.worker.clear(editJob);
        annotationJob = null;
        editAreasReady.set(false);
        editJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                loadEditAreas(true);
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                editAreasReady.set(true);
                // The selection is cleared because a reload produces new area objects.
                if (getEditPageHelper() != null) {
                    getEditPageHelper().setSelectedArea(null);
                }
                if (callback != null) {
                    callback.run();
                }
            }
        };
        parentView.worker.enqueue(editJob);
    }

    /**
     * Registers this view as the edit page's undo and redo callback; it does nothing without a
     * loadable page and a valid edit page.
     */
    private void bindEditUndoRedo() {
        if (!loadCurrentPage()) {
            return;
        }
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        editPage.setEditUndoRedoCallback(this);
    }

    /**
     * Rebuilds or partly refreshes the annotation impls synchronously; it runs on the worker from
     * the idle refresh job and on the calling thread from refreshChildEditPage.
     */
    void refreshAnnotImpls() {
        parentView.worker.clear(annotationJob);
        annotationJob = null;
        annotationsLoaded.set(false);

        if (parentView == null) {
            annotationsLoaded.set(true);
            return;
        }

        if (annotImplBuilder == null) {
            CPDFAnnotImplRegistry registry = ((CPDFReaderView) parentView).getAnnotImplRegistry();
            if (registry != null) {
                annotImplBuilder = new CPDFAnnotationImplBuilder(registry);
            }
        }

        int pageNum = getPageNum();
        // Reads the page fresh from the document instead of using the cached page field.
        CPDFPage page = document.pageAtIndex(pageNum);
        if (page == null || !page.isValid()) {
            annotationsLoaded.set(true);
            return;
        }

        List<CPDFAnnotation> annotations = null;
        int annotationCount = page.getAnnotCount();
        // A cheap path is taken only when editMode is false and the annotation count equals the
        // count recorded at the last full rebuild in lastAnnotationCount; any other case reloads every
        // annotation via getAnnotationsRecreate. For example, with 5 annotations recorded and 5
        // present, only highlights are refreshed, but 6 present forces a full rebuild.
        if (!editMode && annotationCount == lastAnnotationCount && annotImpls != null) {
            annotations = page.updateHighlightAnnotations();
        } else {
            annotations = page.getAnnotationsRecreate();
        }

        if (annotations == null) {
            annotationsLoaded.set(true);
            return;
        }

        // The shortcut removes every existing highlight impl, iterating backwards so removals do
        // not shift indices still to be visited, and the rebuilt highlights are appended below.
        if (!editMode && annotationCount == lastAnnotationCount && annotImpls != null) {
            for (int i = annotImpls.size() - 1; i >= 0; i--) {
                CPDFBaseAnnotImpl pdfBaseAnnotImpl = annotImpls.get(i);
                if (pdfBaseAnnotImpl != null) {
                    if (pdfBaseAnnotImpl.getAnnotType() == CPDFAnnotation.Type.HIGHLIGHT) {
                        annotImpls.remove(i);
                    }
                }
            }
        } else {
            // A full rebuild records the new count, ends the forced-rebuild flag and starts from
            // an empty list.
            lastAnnotationCount = annotationCount;
            editMode = false;
            if (annotImpls != null) {
                annotImpls.clear();
            }
            annotImpls = new CopyOnWriteArrayList<>();
        }

        // Impls for the returned annotations are appended; the shortcut list holds only the
        // refreshed highlights, the full list holds every annotation.
        for (CPDFAnnotation annotation : annotations) {
            if (annotation == null || !annotation.isValid()) {
                continue;
            }
            CPDFBaseAnnotImpl pdfBaseAnnotImpl = annotImplBuilder.build(parentView, (PageView) this, page, annotation);
            annotImpls.add(pdfBaseAnnotImpl);
        }
        annotationsLoaded.set(true);
    }

  /**
   * Gets the attach helper ready for adding annotations: taken from the reader or created as a
   * default one on first use, then given the current page; returns false when the page cannot be
   * loaded.
   */
  final boolean ensureAttachHelper() {
    if (annotAttachHelper == null && parentView != null) {
      annotAttachHelper =
          (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageNum);

      // When the reader registered no helper for this page, a default CPDFAnnotAttachHelper is
      // created.
      if (annotAttachHelper == null) {
        annotAttachHelper = new CPDFAnnotAttachHelper(parentView);
      }
      if (annotAttachHelper != null && parentView != null) {
        annotAttachHelper.onInit((CPDFReaderView) parentView, this);
      } else {
        return false;
      }
    }

    if (annotAttachHelper != null) {
      // The helper receives the page on every call, reloading it from the document when the cached
      // one is invalid.
      if (page == null || !page.isValid()) {
        page = document.pageAtIndex(pageNum);
        if (page == null || !page.isValid()) {
          return false;
        }
      }
      if (page != null) {
        annotAttachHelper.setPDFPage(page);
      }
    }

    return true;
  }

  /**
   * Returns the page editor of the reader's edit manager, cast to ReaderEditManager; null when the
   * parent is not a CPDFReaderView or has no edit manager.
   */
  private EditAreaController getEditPageHelper() {
    if (parentView != null && parentView instanceof CPDFReaderView) {
      if (((CPDFReaderView) parentView).getEditManager() != null) {
        return ((ReaderEditManager) ((CPDFReaderView) parentView).getEditManager())
            .getPageEditor();
      }
    }
    return null;
  }

  private void adjustTextAreaFrame(
      CPDFEditTextArea area,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp) {
    // Applies the given offsets to each edge of a text area's frame in page coordinates (top above
    // bottom), keeping the frame on the page or crop box and at least 20 units wide.
    if (parentView == null) {
      return;
    }
    if (!loadCurrentPage()) {
      return;
    }
    RectF pageRect = parentView.getPageNoZoomSize(pageNum);

    // For 90 and 270 degree rotations, the limits use the page size with width and height swapped.
    int pageWidth = (int) pageRect.width();
    int pageHeight = (int) pageRect.height();
    if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt()
        || page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
      pageWidth = (int) pageRect.height();
      pageHeight = (int) pageRect.width();
    }
    if (area == null || !area.isValid()) {
      return;
    }
    RectF frame = area.getFrame(false);
    if (frame == null) {
      return;
    }
    if (!((ReaderView) getReaderView()).isCropMode()) {
      RectF rectF = page.getBounds();
      // Bottom limit of the page in page coordinates, so the allowed vertical range is from _top
      // to _top + pageHeight.
      float _top = rectF.top - pageHeight;
      float _left = rectF.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      // If both sides would leave the page, each edge is pinned to its page edge.
      if (newLeft < _left && newRight > rectF.left + pageWidth) {
        left = _left - frame.left;
        right = rectF.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right += _left - frame.left - left;
        left = _left - frame.left;
      } else if (newRight > rectF.left + pageWidth) {
        left +=
            ((rectF.left + pageWidth - frame.right) - right);
        right = rectF.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      // The same rule applies vertically against the page top (_top + pageHeight) and the bottom
      // limit _top.
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > _top + pageHeight) {
        bottom += _top + pageHeight - frame.top - top;
        top = _top + pageHeight - frame.top;
      } else if (newBottom < _top) {
        top +=
            ((_top - frame.bottom) - bottom);
        bottom = _top - frame.bottom;
      }
      // Frames narrower than 20 units are widened from the left edge: edges at 100 and 115 become
      // 100 and 120.
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    } else {
      // In crop mode the crop box's top and bottom are swapped into r, and the vertical limits are
      // measured from the page bounds' top minus the crop top and bottom.
      RectF rectF = page.getCropBounds();
      RectF r = new RectF(rectF.left, rectF.bottom, rectF.right, rectF.top);
      float _top = r.top - pageHeight;
      float _left = r.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      if (newLeft < _left && newRight > r.left + pageWidth) {
        left = _left - frame.left;
        right = r.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right +=
            (_left - frame.left) - left;
        left = _left - frame.left;
      } else if (newRight > r.left + pageWidth) {
        left +=
            (r.left + pageWidth - frame.right) - right;
        right = r.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > page.getBounds().top - rectF.top) {
        bottom += page.getBounds().top - rectF.top - frame.top - top;
        top = page.getBounds().top - rectF.top - frame.top;
      } else if (frame.bottom + bottom < page.getBounds().top - rectF.bottom) {
        top +=
            (page.getBounds().top - rectF.bottom - frame.bottom) - bottom;
        bottom = page.getBounds().top - rectF.bottom - frame.bottom;
      }
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    }
    // With the backup flag, the area's frame is re-read afterwards; without it the page only
    // redraws for live feedback during the drag.
    area.setFrame(frame, isBackUp);
    if (isBackUp) {
      area.getFrame(true);
    } else {
      invalidate();
    }
  }

  private void adjustPathAreaFrame(
      CPDFEditPathArea area,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp) {
    // Clamps path-area frames with exactly the same horizontal, vertical and 20-unit minimum-width
    // rules as adjustTextAreaFrame.
    if (parentView == null) {
      return;
    }
    if (!loadCurrentPage()) {
      return;
    }
    RectF pageRect = parentView.getPageNoZoomSize(pageNum);

    int pageWidth = (int) pageRect.width();
    int pageHeight = (int) pageRect.height();
    if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt()
        || page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
      pageWidth = (int) pageRect.height();
      pageHeight = (int) pageRect.width();
    }

    if (area == null || !area.isValid()) {
      return;
    }
    RectF frame = area.getFrame(false);
    if (frame == null) {
      return;
    }
    if (!((ReaderView) getReaderView()).isCropMode()) {
      RectF rectF = page.getBounds();
      float _top = rectF.top - pageHeight;
      float _left = rectF.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      if (newLeft < _left && newRight > rectF.left + pageWidth) {
        left = _left - frame.left;
        right = rectF.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right += _left - frame.left - left;
        left = _left - frame.left;
      } else if (newRight > rectF.left + pageWidth) {
        left +=
            ((rectF.left + pageWidth - frame.right) - right);
        right = rectF.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > _top + pageHeight) {
        bottom += _top + pageHeight - frame.top - top;
        top = _top + pageHeight - frame.top;
      } else if (newBottom < _top) {
        top +=
            ((_top - frame.bottom) - bottom);
        bottom = _top - frame.bottom;
      }
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    } else {
      RectF rectF = page.getCropBounds();
      RectF r = new RectF(rectF.left, rectF.bottom, rectF.right, rectF.top);
      float _top = r.top - pageHeight;
      float _left = r.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      if (newLeft < _left && newRight > r.left + pageWidth) {
        left = _left - frame.left;
        right = r.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right +=
            (_left - frame.left) - left;
        left = _left - frame.left;
      } else if (newRight > r.left + pageWidth) {
        left +=
            (r.left + pageWidth - frame.right) - right;
        right = r.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > page.getBounds().top - rectF.top) {
        bottom += page.getBounds().top - rectF.top - frame.top - top;
        top = page.getBounds().top - rectF.top - frame.top;
      } else if (frame.bottom + bottom < page.getBounds().top - rectF.bottom) {
        top +=
            (page.getBounds().top - rectF.bottom - frame.bottom) - bottom;
        bottom = page.getBounds().top - rectF.bottom - frame.bottom;
      }
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    }
    area.setFrame(frame, isBackUp);
    if (isBackUp) {
      area.getFrame(true);
    } else {
      invalidate();
    }
  }

  private void setImageAreaFrame(
      CPDFEditImageArea area,
      RectF rectF,
      RectF outerRectF,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp) {
    // Writes the new frame as both frame and display frame, widens the clip frame by the offsets,
    // stores it as the display clip frame and redraws.
    if (area == null || !area.isValid()) {
      return;
    }
    if (rectF == null || outerRectF == null) {
      return;
    }
    // The backup flag decides how setFrame stores the change; the display frames are always
    // updated.
    area.setFrame(rectF, isBackUp);
    area.setDisplayFrame(rectF);
    // Clip offsets are added edge by edge, so passing 0 leaves that edge of the clip frame
    // unchanged.
    outerRectF.set(
        outerRectF.left + left,
        outerRectF.top + top,
        outerRectF.right + right,
        outerRectF.bottom + bottom);
    area.setDisplayClipFrame(outerRectF);
    invalidate();
  }

  // Clamps a corner drag of the clip frame to the page and a minimum size, then scales the
  // change onto the image frame and shifts it so the clipped part stays in place.
  private void dragImageAreaFrame(
      CPDFEditImageArea area,
      RectF rectF,
      RectF outerRectF,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp,
      CPDFEditPageDragHelper.EditDragMode editDragMode) {
    // Nothing happens without a valid area, both rectangles and an edit controller.
    if (area == null || !area.isValid()) {
      return;
    }
    if (rectF == null || outerRectF == null) {
      return;
    }
    EditAreaController editAreaController = getEditPageHelper();
    if (editAreaController == null) {
      return;
    }

    RectF pageRect = this.parentView.getPageNoZoomSize(this.parentView.getPageNum());

    int pageWidth = (int) pageRect.width();
    int pageHeight = (int) pageRect.height();
    if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt()
        || page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
      pageWidth = (int) pageRect.height();
      pageHeight = (int) pageRect.width();
    }
    // The controller's crop aspect ratio ties the horizontal and vertical offsets of a clamped
    // corner together.
    float cropAspectRatio = editAreaController.getCropAspectRatio();
    if (editDragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) {
      float newX = outerRectF.left + left;
      float newY = outerRectF.top + top;
      // Minimum clip size in page units before the dragged corner stops.
      float limit = 50;
      // The first clamp that applies replaces both offsets: the corner is pinned to the page edge
      // or to the limit away from the opposite side, with the other offset derived through the
      // aspect ratio.
      if (newX < 0) {
        left = -outerRectF.left;
        top = -left / cropAspectRatio;
      } else if (newY > pageRect.height()) {
        top = pageRect.height() - outerRectF.top;
        left = top * cropAspectRatio;
      } else if (newX + limit > outerRectF.right) {
        left = outerRectF.right - outerRectF.left - limit;
        top = outerRectF.bottom - outerRectF.top + limit / cropAspectRatio;
      } else if (newY - limit < outerRectF.bottom) {
        top = outerRectF.bottom - outerRectF.top + limit;
        left = outerRectF.right - outerRectF.left - limit * cropAspectRatio;
      }
      // Converts the clip offset into image-frame units by the ratio of the two widths: a clip 100
      // wide over an image 200 wide turns a left offset of 10 into 20.
      float x_offset =
          left / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      // The shift moves the image so the clip edge does not slide over the picture. With the image
      // from 0 to 200 and the clip from 50 to 150, x_ratio = 1 - 150 / 200 = 0.25 and x_shift =
      // -5, so the left edge goes to 20 and then to 15 (with a right offset of 0).
      float x_ratio = 1 - (outerRectF.right - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          top / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.bottom - rectF.bottom) / (rectF.top - rectF.bottom);
      float y_shift = -y_offset * y_ratio;

      // The scaled offsets are clamped again so the clip frame does not cross the page edge.
      if (outerRectF.left + x_offset < 0) {
        x_offset = -outerRectF.left;
        x_shift = -x_offset * x_ratio;
      }
      if (outerRectF.top + y_offset > pageHeight) {
        y_offset = pageHeight - outerRectF.top;
        y_shift = -y_offset * y_ratio;
      }
      // First the dragged edges of the image frame are resized, then the whole frame is translated
      // by the shifts.
      rectF.set(
          rectF.left + x_offset, rectF.top + y_offset, rectF.right + right, rectF.bottom + bottom);

      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);

      // Only the dragged clip edges, left and top here, receive the offsets.
      setImageAreaFrame(area, rectF, outerRectF, left, top, 0, 0, isBackUp);
    } else if (editDragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) {
      float newX = outerRectF.left + left;
      float newY = outerRectF.bottom + bottom;
      float limit = 50;
      if (newX < 0) {
        left = -outerRectF.left;
        bottom = -left / cropAspectRatio;
      } else if (newY < 0) {
        bottom = -outerRectF.bottom;
        left = bottom * cropAspectRatio;
      } else if (newX + limit > outerRectF.right) {
        left = outerRectF.right - outerRectF.left - limit;
        bottom = outerRectF.top - outerRectF.bottom - limit / cropAspectRatio;
      } else if (newY + limit > outerRectF.top) {
        bottom = outerRectF.top - outerRectF.bottom - limit;
        left = outerRectF.right - outerRectF.left - limit * cropAspectRatio;
      }

      float x_offset =
          left / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      float x_ratio = 1 - (outerRectF.right - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          bottom / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      // For bottom-edge corners the ratio is measured from the clip top, and the shift keeps the
      // sign of the offset.
      float y_ratio = (outerRectF.top - rectF.top) / (rectF.top - rectF.bottom);
      float y_shift = y_offset * y_ratio;

      if (outerRectF.left + x_offset < 0) {
        x_offset = -outerRectF.left;
        x_shift = -x_offset * x_ratio;
      }
      if (outerRectF.bottom + y_offset < 0) {
        y_offset = -outerRectF.bottom;
        y_shift = y_offset * y_ratio;
      }
      rectF.set(
          rectF.left + x_offset,
          rectF.top,
          rectF.right + right,
          rectF.bottom + y_offset);
      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);
      // The left-bottom corner passes left and bottom to the clip frame; the other branches follow
      // the same pattern for their corners.
      setImageAreaFrame(area, rectF, outerRectF, left, 0, 0, bottom, isBackUp);
    } else if (editDragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP) {
      float newX = outerRectF.right + right;
      float newY = outerRectF.top + top;
      float limit = 50f;
      if (newX > pageRect.width()) {
        right = pageRect.width() - outerRectF.right;
        top = -right / cropAspectRatio;
      } else if (newY > pageRect.height()) {
        top = pageRect.height() - outerRectF.top;
        right = top * cropAspectRatio;
      } else if (newX - limit < outerRectF.left) {
        right = outerRectF.left - outerRectF.right + limit;
        top = outerRectF.bottom - outerRectF.top + limit / cropAspectRatio;
      } else if (newY - limit < outerRectF.bottom) {
        top = outerRectF.bottom - outerRectF.top + limit;
        right = outerRectF.left - outerRectF.right + limit * cropAspectRatio;
      }

      float x_offset =
          right / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      float x_ratio = (outerRectF.left - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          top / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.bottom - rectF.bottom) / (rectF.top - rectF.bottom);
      float y_shift = -y_offset * y_ratio;

      if (outerRectF.right + x_offset > pageWidth) {
        x_offset = pageWidth - outerRectF.right;
        x_shift = -x_offset * x_ratio;
      }

      if (outerRectF.top + y_offset > pageHeight) {
        y_offset = pageHeight - outerRectF.top;
        y_shift = -y_offset * y_ratio;
      }

      rectF.set(
          rectF.left,
          rectF.top + y_offset,
          rectF.right + x_offset,
          rectF.bottom + bottom);

      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);

      // The right-top corner updates the clip's top and right edges.
      setImageAreaFrame(area, rectF, outerRectF, 0, top, right, 0, isBackUp);
    } else if (editDragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
      float newX = outerRectF.right + right;
      float newY = outerRectF.bottom + bottom;
      float limit = 50;
      if (newX > pageRect.width()) {
        // The clamped right offset is assigned and divided by the aspect ratio in one expression
        // to give the bottom offset.
        bottom = (right = pageRect.width() - outerRectF.right) / cropAspectRatio;
      } else if (newY < 0) {
        bottom = -outerRectF.bottom;
        right = bottom * cropAspectRatio;
      } else if (newX - limit < outerRectF.left) {
        right = outerRectF.left - outerRectF.right + limit;
        bottom = outerRectF.top - outerRectF.bottom - limit / cropAspectRatio;
      } else if (newY + limit > outerRectF.top) {
        bottom = outerRectF.top - outerRectF.bottom - limit;
        right = outerRectF.left - outerRectF.right + limit * cropAspectRatio;
      }

      float x_offset =
          right / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      float x_ratio = (outerRectF.left - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          bottom / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.top - rectF.top) / (rectF.top - rectF.bottom);
      float y_shift = y_offset * y_ratio;

      if (outerRectF.right + x_offset > pageWidth) {
        x_offset = pageWidth - outerRectF.right;
        x_shift = -x_offset * x_ratio;
      }
      if (outerRectF.bottom + y_offset < 0) {
        y_offset = -outerRectF.bottom;
        y_shift = y_offset * y_ratio;
      }

      rectF.set(rectF.left, rectF.top, rectF.right + x_offset, rectF.bottom + y_offset);

      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);

      // The right-bottom corner updates the clip's right and bottom edges.
      setImageAreaFrame(
              area, rectF, outerRectF, 0, 0, right, bottom, isBackUp);
    }
  }

    /**
     * Moves an image area's frame and clip frame by the same offsets, clamped so the clip frame
     * stays on the page or crop box, then updates the display frames and the stored frame and
     * redraws.
     */
    private void clampImageAreaFrame(CPDFEditImageArea editImageArea, RectF newFrame, RectF newClipFrame, float dLeft,
                                     float dTop, float dRight, float dBottom, boolean updateFrame) {
        if (editImageArea == null || !editImageArea.isValid())
            return;

        if (newFrame == null || newClipFrame == null)
            return;

        // Page size at zoom 1, with width and height swapped for 90 and 270 degree rotations.
        RectF pageRect = parentView.getPageNoZoomSize(pageNum);
        int pageW = (int) pageRect.width();
        int pageH = (int) pageRect.height();
        if (page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()
                || page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageW = (int) pageRect.height();
            pageH = (int) pageRect.width();
        }

        if (!getReaderView().isCropMode()) {
            RectF pageBounds = page.getBounds();
            float pageLeft = pageBounds.left;
            float pageTop = pageBounds.top - pageH;
            // Clamping shifts both offsets equally, so the area moves without changing size: clip
            // left 20, page left 0 and offsets of -50 become -20, putting the clip at 0.
            if (newClipFrame.left + dLeft < pageLeft && newClipFrame.right + dRight > pageW + pageLeft) {
                dLeft = -newClipFrame.left;
                dRight = pageW - newClipFrame.right;
            } else if (newClipFrame.left + dLeft < pageLeft) {
                float clampedLeft = pageLeft - newClipFrame.left;
                dRight += clampedLeft - dLeft;
                dLeft = clampedLeft;
            } else if (newClipFrame.right + dRight > pageW + pageLeft) {
                float clampedRight = pageW + pageLeft - newClipFrame.right;
                dLeft += clampedRight - dRight;
                dRight = clampedRight;
            }

            // Vertical clamping follows the same pattern between the page's bottom limit pageTop
            // and its top pageTop + pageH.
            if (newClipFrame.top + dTop > pageH + pageTop && newClipFrame.bottom + dBottom < pageTop) {
                dTop = pageH + pageTop - newClipFrame.top;
                dBottom = -newClipFrame.bottom;
            } else if (newClipFrame.top + dTop > pageH + pageTop) {
                float clampedTop = pageH + pageTop - newClipFrame.top;
                dBottom += clampedTop - dTop;
                dTop = clampedTop;
            } else if (newClipFrame.bottom + dBottom < pageTop) {
                float clampedBottom = pageTop - newClipFrame.bottom;
                dTop += clampedBottom - dBottom;
                dBottom = clampedBottom;
            }

            // The frame and the clip frame receive identical offsets, so the visible part of the
            // image stays the same.
            newFrame.set(newFrame.left + dLeft, newFrame.top + dTop, newFrame.right + dRight,
                    newFrame.bottom + dBottom);
            editImageArea.setDisplayFrame(newFrame);

            newClipFrame.set(newClipFrame.left + dLeft, newClipFrame.top + dTop, newClipFrame.right + dRight,
                    newClipFrame.bottom + dBottom);
            editImageArea.setDisplayClipFrame(newClipFrame);

            // The display frames update the drawing, and setFrame with updateFrame decides how the
            // stored frame changes.
            editImageArea.setFrame(newFrame, updateFrame);
            invalidate();

        } else {
            // In crop mode the crop box, with top and bottom swapped, gives the horizontal limits.
            RectF crop = page.getCropBounds();
            RectF displayClipRect = new RectF(crop.left, crop.bottom, crop.right, crop.top);

            float pageLeft = displayClipRect.left;
            float pageTop = displayClipRect.top - pageH;
            if (newClipFrame.left + dLeft < pageLeft && newClipFrame.right + dRight > pageW + pageLeft) {
                dLeft = -newClipFrame.left;
                dRight = pageW - newClipFrame.right;
            } else if (newClipFrame.left + dLeft < pageLeft) {
                float clampedLeft = pageLeft - newClipFrame.left;
                dRight += clampedLeft - dLeft;
                dLeft = clampedLeft;
            } else if (newClipFrame.right + dRight > pageW + pageLeft) {
                float clampedRight = pageW + pageLeft - newClipFrame.right;
                dLeft += clampedRight - dRight;
                dRight = clampedRight;
            }

            if (newClipFrame.top + dTop > pageH + pageTop && newClipFrame.bottom + dBottom < pageTop) {
                dTop = pageH + pageTop - newClipFrame.top;
                dBottom = -newClipFrame.bottom;
            } else if (newClipFrame.top + dTop > page.getBounds().top - crop.top) {
                float clampedTop = page.getBounds().top - crop.top - newClipFrame.top;
                dBottom += clampedTop - dTop;
                dTop = clampedTop;
            } else if (newClipFrame.bottom + dBottom < page.getBounds().top - crop.bottom) {
                float clampedBottom = page.getBounds().top - crop.bottom - newClipFrame.bottom;
                dTop += clampedBottom - dBottom;
                dBottom = clampedBottom;
            }

            newFrame.set(newFrame.left + dLeft, newFrame.top + dTop, newFrame.right + dRight,
                    newFrame.bottom + dBottom);
            editImageArea.setDisplayFrame(newFrame);

            newClipFrame.set(newClipFrame.left + dLeft, newClipFrame.top + dTop, newClipFrame.right + dRight,
                    newClipFrame.bottom + dBottom);
            editImageArea.setDisplayClipFrame(newClipFrame);

            editImageArea.setFrame(newFrame, updateFrame);
            invalidate();

        }
    }

    /**
     * Applies a drag to an image area. A tap-rect drag moves the whole area with clamping. A
     * corner drag resizes it through dragImageAreaFrame. When no display frame is set yet, the
     * stored frame and clip rect are used instead.
     */
    private void dragEditImageArea(CPDFEditImageArea imageArea, float offsetX, float offsetY, float maxOffsetX,
                                   float maxOffsetY, boolean updateFrame, CPDFEditPageDragHelper.EditDragMode mode) {
        // Nothing happens for a null or invalid area, or when neither display frames nor stored
        // frames are available.
        if (imageArea == null || !imageArea.isValid())
            return;
        RectF displayFrame = imageArea.getDisplayFrame();
        RectF displayClipFrame = imageArea.getDisplayClipFrame();
        if (displayFrame == null) {
            displayFrame = imageArea.getFrame(false);
            displayClipFrame = imageArea.getClipRect();
        }

        if (displayFrame == null || displayClipFrame == null)
            return;

        // The offsets are passed unchanged; only the routine receiving them differs between a move
        // and a corner drag.
        if (CPDFEditPageDragHelper.EditDragMode.TAP_RECT != mode) {
            dragImageAreaFrame(imageArea, displayFrame, displayClipFrame, offsetX, offsetY, maxOffsetX, maxOffsetY, updateFrame, mode);
        } else {
            clampImageAreaFrame(imageArea, displayFrame, displayClipFrame, offsetX, offsetY, maxOffsetX, maxOffsetY,
                    updateFrame);
        }

    }

    /**
     * True in VIEW mode with autoFit, in ANNOT and ALL modes with the BROWSE touch mode, and in
     * PDFEDIT mode with any touch mode except EDIT; long presses then go to the text selection
     * helper.
     */
    private boolean isBrowseTouchMode() {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null)
            return false;
        CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
        // The VIEW case depends on the reader's autoFit field, not on the touch mode.
        if (viewMode == CPDFReaderView.ViewMode.VIEW && readerView.autoFit)
            return true;
        if (viewMode == CPDFReaderView.ViewMode.ANNOT && readerView.getTouchMode() == CPDFReaderView.TouchMode.BROWSE) {
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.ALL && readerView.getTouchMode() == CPDFReaderView.TouchMode.BROWSE) {
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.PDFEDIT && readerView.getTouchMode() != CPDFReaderView.TouchMode.EDIT) {
            return true;
        }
        return false;
    }

    /**
     * True only in the ADD_ANNOT touch mode with a chosen type that fits the view mode: ANNOT
     * needs a markup type other than UNKNOWN or WIDGET, FORM needs a widget with a known form
     * type, and ALL accepts either.
     */
    private boolean isAnnotFocusedInAddMode() {
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        if (readerView == null)
            return false;

        if (readerView.getTouchMode() != CPDFReaderView.TouchMode.ADD_ANNOT) {
            return false;
        }

        CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
        CPDFAnnotation.Type annotType = readerView.getCurrentFocusedType();
        CPDFWidget.WidgetType formType = readerView.getCurrentFocusedFormType();
        // Any other view mode returns false.
        if (viewMode == CPDFReaderView.ViewMode.ANNOT) {
            return !(annotType == CPDFAnnotation.Type.UNKNOWN || annotType == CPDFAnnotation.Type.WIDGET);
        } else if (viewMode == CPDFReaderView.ViewMode.FORM) {
            return annotType == CPDFAnnotation.Type.WIDGET && formType != CPDFWidget.WidgetType.Widget_Unknown;
        } else if (viewMode == CPDFReaderView.ViewMode.ALL) {
            if (!(annotType == CPDFAnnotation.Type.UNKNOWN || annotType == CPDFAnnotation.Type.WIDGET)) {
                return true;
            }
            if (annotType == CPDFAnnotation.Type.WIDGET && formType != CPDFWidget.WidgetType.Widget_Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets up the screenshot paints from the edit config: bgPaint fills the selection, borderPaint
     * draws the corner handles, handlePaint draws the dashed edges and paint dims the outside.
     */
    private void initScreenshotPaints(CPDFEditConfig editConfig) {
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        bgPaint.setColor(editConfig.getScreenshotRectColor());
        bgPaint.setStrokeWidth(5);

        // The later style setting wins, so bgPaint ends up filling; its stroke width of 5 is still
        // used to compute drawScreenShot's 2.5 px inset.
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAlpha(Color.alpha(editConfig.getScreenshotRectColor()));
        borderPaint.setColor(editConfig.getScreenshotBorderColor());
        borderPaint.setAlpha(255);
        handlePaint.setColor(editConfig.getScreenshotBorderColor());
        handlePaint.setStrokeWidth(5);
        // Dash intervals for the selection edges come from the config, starting at phase 0.
        handlePaint.setPathEffect(new DashPathEffect(editConfig.getScreenshotBorderDashArr(), 0));
        paint.setColor(editConfig.getScreenshotOutsideColor());
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Initializes the paint objects for display page regions.
     *
     * @param editConfig The CPDFEditConfig containing the configuration for display page regions.
     */
    private void initDisplayPageRectPaints(CPDFEditConfig editConfig) {
        displayPageRectBorderPaint.setStyle(Paint.Style.STROKE);
        displayPageRectBorderPaint.setAntiAlias(true);
        displayPageRectBorderPaint.setColor(editConfig.getDisplayPageRectBorderColor());
        displayPageRectBorderPaint.setStrokeWidth(editConfig.getDisplayPageRectBorderWidth());
        // setAlpha after setColor replaces the colour's own alpha with the configured value; the
        // fill paint below follows the same order.
        displayPageRectBorderPaint.setAlpha(editConfig.getDisplayPageRectBorderAlpha());

        displayPageRectFillPaint.setColor(editConfig.getDisplayPageRectFillColor());
        displayPageRectFillPaint.setStyle(Paint.Style.FILL);
        displayPageRectFillPaint.setAlpha(editConfig.getDisplayPageRectFillAlpha());
    }

    /**
     * Draws display page rectangles on the canvas if the feature is enabled.
     *
     * @param canvas The canvas on which to draw.
     */
    private void drawDisplayPageRect(Canvas canvas) {
        // Draws nothing unless the reader has the feature turned on and supplies rectangles for
        // this page.
        if (this.getReaderView() == null || !this.getReaderView().getShowDisplayPageRect()) {
            return;
        }
        List<RectF> displayPageRects = this.getReaderView().getDisplayPageRects(pageNum);
        if (displayPageRects == null || displayPageRects.isEmpty()) {
            return;
        }
        // The rectangles are scaled by the reader's scale rather than this view's scaleValue.
        float scaledFactor = this.getReaderView().getScale();
        for (RectF rectF : displayPageRects) {
            RectF displayRect = new RectF(rectF.left * scaledFactor,
                    rectF.top * scaledFactor,
                    rectF.right * scaledFactor,
                    rectF.bottom * scaledFactor);
            // Fill first, then border, so the outline stays on top.
            canvas.drawRect(displayRect, displayPageRectFillPaint);
            canvas.drawRect(displayRect, displayPageRectBorderPaint);
        }
    }

    /**
     * Clears the screenshot rectangles from other pages in the parent view.
     * This method is used to remove screenshot rectangles from pages other than the current page.
     */
    private void clearOtherPageScreenShotRects() {
        // Used on a screenshot touch-down so only the touched page keeps a selection.
        if (parentView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        for (int i = 0; i < readerView.getChildCount(); i++) {
            // Every child of the reader is cast to CPDFPageView.
            CPDFPageView view = (CPDFPageView) readerView.getChild(i);
            if (view != null) {
                if (view.getPageNum() != this.getPageNum()) {
                    view.clearScreenShotRect();
                }
            }
        }
    }

    /**
     * Displays the long press menu at the specified x and y coordinates.
     *
     * @param x The x-coordinate value.
     * @param y The y-coordinate value.
     */
    private void showLongPressMenu(float x, float y) {
        // Opens the long-press menu with the press point converted to unzoomed view coordinates.
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (parentView == null || page == null) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) parentView).getContextMenuShowListener();
        // The point becomes a zero-size rectangle, divided by the zoom: (300, 200) at zoom 2
        // becomes (150, 100).
        RectF clickRect = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(clickRect, clickRect, 1.0f / scaleValue);
        if (listener != null) {
            listener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.LongPress, clickRect);
        }
    }

    /**
     * Same as showLongPressMenu but requests the EditLongPress menu type.
     */
    private void showEditLongPressMenu(float x, float y) {
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (parentView == null || page == null) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) parentView).getContextMenuShowListener();
        RectF clickRect = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(clickRect, clickRect, 1.0f / scaleValue);
        if (listener != null) {
            listener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.EditLongPress, clickRect);
        }
    }

    /**
     * Displays the context menu associated with a specific annotation.
     *
     * @param annotImpl The {@link CPDFBaseAnnotImpl} object representing the annotation.
     * @param type      The {@link IContextMenuShowListener.ContextMenuType} for the context menu.
     */
    private void showAnnotContextMenu(CPDFBaseAnnotImpl annotImpl, IContextMenuShowListener.ContextMenuType type) {
        // Shows the menu at the annotation's rectangle, converted from page coordinates to
        // unzoomed view coordinates; nothing is shown without a listener, an annotation or a page
        // size.
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (parentView != null && page != null && annotImpl != null) {
            IContextMenuShowListener listener = ((CPDFReaderView) parentView).getContextMenuShowListener();
            if (listener != null) {
                CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                if (annotation == null) {
                    return;
                }
                RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
                if (pageSize.isEmpty()) {
                    return;
                }
                // The rectangle is not multiplied by the zoom, so the listener receives unzoomed
                // coordinates.
                RectF clickRect = page.convertRectFromPage(parentView.isCropMode(), pageSize.width(),
                        pageSize.height(), annotation.getRect());
                listener.showContextMenu(this, annotImpl, clickRect, type);
            }
        }
    }

    /**
     * Displays the create context menu for the given annotation.
     *
     * @param annotImpl The {@link CPDFBaseAnnotImpl} object representing the annotation.
     */
    private void showCreateAnnotMenu(CPDFBaseAnnotImpl annotImpl) {
        // Shortcut for the Create menu type.
        showAnnotContextMenu(annotImpl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Sizes the free-text overlay: it limits the width, measures the text, grows the area to fit,
     * and stores it as the edit text's area.
     */
    private void layoutEditText(RectF showRect) {
        if (editText != null) {
            // An area narrower than half the text size may grow up to the view's right edge: width
            // 5 with text size 20 gives a maximum width of the view width minus the area's left.
            if (showRect.width() < editText.getTextSize() / 2.0f) {
                editText.setMaxWidth((int) (getWidth() - showRect.left));
            } else {
                editText.setMaxWidth((int) showRect.width());
            }
            // Measuring without limits gives the size the text needs within the maximum width set
            // above.
            editText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            RectF editFrame = new RectF(showRect);
            // The area only grows, to the right and downward, from its top-left corner, and never
            // shrinks below the annotation's rectangle.
            if (Math.abs(editFrame.width()) < editText.getMeasuredWidth()) {
                editFrame.right = showRect.left + editText.getMeasuredWidth();
            }
            if (Math.abs(editFrame.height()) < editText.getMeasuredHeight()) {
                editFrame.bottom = showRect.top + editText.getMeasuredHeight();
            }
            // A near-zero width is widened to 10 px so the cursor stays visible.
            if (Math.abs(editFrame.width()) < 1.f) {
                editFrame.right = editFrame.left + 10;
            }
            editText.setArea(editFrame);
            editText.requestLayout();
        }
    }

    /**
     * Queues a refresh for the page view at pageNum on that view's own handler.
     */
    private void postPageRefreshMessage(final int pageNum, boolean delay) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFPageView parent = (CPDFPageView) readerView.getChild(pageNum);
        if (parent == null) {
            return;
        }
        // Removing any pending message first keeps at most one refresh queued per page.
        parent.messageHandler.removeMessages(0);
        Message message = parent.messageHandler.obtainMessage(0, pageNum);
        // A delayed message retries after the 10 ms throttle window; an immediate one is checked
        // against the window as soon as it is handled.
        if (delay) {
            parent.messageHandler.sendMessageDelayed(message, 10L);
        } else {
            parent.messageHandler.sendMessage(message);
        }
    }

    /**
     * Rebuilds this view's annotation impls, then reloads the edit areas of the child at pageNum,
     * updates its edit selections, redraws it and re-posts its refreshEditTask.
     */
    private void refreshChildEditPage(int pageNum) {
        refreshAnnotImpls();
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFPageView child = (CPDFPageView) readerView.getChild(pageNum);
        if (child == null) {
            return;
        }
        // Reloads with false for disableOcrText, while edit jobs pass true.
        child.loadEditAreas(false);
        if (child.editSelectionHelper != null) {
            child.editSelectionHelper.updateSelections();
        }
        child.invalidate();
        // Removing the callback first means refreshEditTask runs once after a burst of refreshes.
        child.removeCallbacks(child.refreshEditTask);
        child.post(child.refreshEditTask);
    }

    /**
     * Fills editAreas from the edit page according to the reader's load type; it does nothing
     * without a loadable page, a reader or a valid edit page.
     */
    private void loadEditAreas(boolean disableOcrText) {
        if (!loadCurrentPage()) {
            return;
        }
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFEditPage editPage = page.getEditPage(disableOcrText);
        if (editPage == null || !editPage.isValid()) {
            return;
        }

        // The list is created once and then cleared in place, so the controller and selection
        // helper holding it see the new contents.
        if (editAreas == null) {
            editAreas = new CopyOnWriteArrayList<>();
        } else {
            editAreas.clear();
        }

        // Load type bit flags: 1 text areas, 2 image areas, 4 path areas.
        int loadType = readerView.getLoadType();
        // Load type 3 adds text and image areas but no path areas; 7 adds all three kinds.
        if ((loadType & 1) != 0) {
            List editTextAreas = editPage.getEditTextAreas();
            if (editTextAreas != null && !editTextAreas.isEmpty()) {
                editAreas.addAll(editTextAreas);
            }
        }

        if ((loadType & 2) != 0) {
            List editImageAreas = editPage.getEditImageAreas();
            if (editImageAreas != null && !editImageAreas.isEmpty()) {
                editAreas.addAll(editImageAreas);
            }
        }

        if ((loadType & 4) != 0) {
            List editPathAreas = editPage.getEditPathAreas();
            if (editPathAreas != null && !editPathAreas.isEmpty()) {
                editAreas.addAll(editPathAreas);
            }
        }
    }


    /**
     * Get the reader view.
     *
     * @return The reader view.
     */
    private CPDFReaderView getReaderView() {
        // Returns null when the parent view is not a CPDFReaderView.
        ReaderView parentView = getParentView();
        if (!(parentView instanceof CPDFReaderView)) {
            return null;
        }
        return (CPDFReaderView) parentView;
    }

}

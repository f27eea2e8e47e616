// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The edit model of one page: its areas, undo stack and find session. Every committed change
 * rewrites the page's content in the PDDocument, so rendering and saving show it.
 */
public class CPDFEditPage {

    /** Told when the undo state or the content of the page changed; implemented by the UI. */
    public interface EditUndoRedoCallback {
        void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo);

        void onUpdateUI(int pageIndex);
    }

    /** The page before one change: its areas with their states, and the area changed. */
    static final class Step {
        final List<CPDFEditArea> areas;
        final Map<CPDFEditArea, Object> states = new HashMap<>();
        final CPDFEditArea area;
        final RectF frame;

        Step(List<CPDFEditArea> areas, CPDFEditArea area) {
            this.areas = areas;
            this.area = area;
            this.frame = area == null ? null : area.getFrame(false);
            for (CPDFEditArea a : areas) {
                states.put(a, a.save());
            }
        }
    }

    private final CPDFDocument document;
    volatile CPDFPage cpdfPage;
    final PageContent content;
    private final List<CPDFEditArea> originals;
    // replaced, never changed in place, so readers need no lock
    volatile List<CPDFEditArea> areas;
    private final ArrayDeque<Step> undos = new ArrayDeque<>();
    private final ArrayDeque<Step> redos = new ArrayDeque<>();
    private Step preview;
    private volatile boolean released;
    private volatile EditUndoRedoCallback callback;
    private ArrayList<CPDFEditFindSelection> found;

    /** Reads the page's areas; called with the document locked. */
    CPDFEditPage(CPDFPage page) throws IOException {
        document = page.getDocument();
        cpdfPage = page;
        content = new PageContent(document.getPDDocument(), page.getPDPage());
        originals = content.scan(this, page.getPageNum());
        areas = originals;
    }

    public boolean isValid() {
        return !released && document.isValid();
    }

    void release() {
        released = true;
    }

    int pageIndex() {
        return cpdfPage.getPageNum();
    }

    Object lock() {
        return this;
    }

    public List<CPDFEditTextArea> getEditTextAreas() {
        return areasOf(CPDFEditTextArea.class);
    }

    public List<CPDFEditImageArea> getEditImageAreas() {
        return areasOf(CPDFEditImageArea.class);
    }

    public List<CPDFEditPathArea> getEditPathAreas() {
        return areasOf(CPDFEditPathArea.class);
    }

    private <T extends CPDFEditArea> List<T> areasOf(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (CPDFEditArea area : areas) {
            if (type.isInstance(area)) {
                list.add(type.cast(area));
            }
        }
        return list;
    }

    public CPDFEditTextArea createNewTextArea(RectF frame, String fontName, float fontSize, int color, int alpha, boolean bold, boolean italic, CPDFEditTextArea.PDFEditAlignType align) {
        CPDFEditTextArea.Style style = new CPDFEditTextArea.Style();
        style.fontName = fontName;
        style.size = fontSize;
        style.color = color & 0xFFFFFF;
        style.alpha = alpha / 255f;
        style.bold = bold;
        style.italic = italic;
        style.align = align == null ? CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft : align;
        return add(new CPDFEditTextArea(this, frame, style, ""), null);
    }

    public CPDFEditTextArea PastTextAreaNoStyle(String text, RectF frame, String fontName, float fontSize, int color) {
        CPDFEditTextArea.Style style = new CPDFEditTextArea.Style();
        style.fontName = fontName;
        style.size = fontSize;
        style.color = color & 0xFFFFFF;
        return add(new CPDFEditTextArea(this, frame, style, text == null ? "" : text), null);
    }

    public CPDFEditImageArea createNewImageArea(RectF frame, Bitmap bmp) {
        return replaceEditImageAreaWithBitmap(null, frame, bmp);
    }

    public CPDFEditImageArea createNewImageArea(RectF frame, String filePath, BitmapFactory.Options options) {
        return replaceEditImageAreaWithBitmap(null, frame, filePath, options);
    }

    public CPDFEditImageArea replaceEditImageAreaWithBitmap(CPDFEditImageArea old, RectF frame, Bitmap bmp) {
        if (frame == null || bmp == null) {
            return null;
        }
        try {
            return add(new CPDFEditImageArea(this, EditPages.image(content.doc, bmp), frame), old);
        } catch (IOException e) {
            return null;
        }
    }

    public CPDFEditImageArea replaceEditImageAreaWithBitmap(CPDFEditImageArea old, RectF frame, String filePath, BitmapFactory.Options options) {
        return filePath == null ? null : replaceEditImageAreaWithBitmap(old, frame, BitmapFactory.decodeFile(filePath, options));
    }

    public boolean removeArea(CPDFEditTextArea area) {
        return remove(area);
    }

    public boolean removeArea(CPDFEditImageArea area) {
        return remove(area);
    }

    public boolean removeArea(CPDFEditPathArea area) {
        return remove(area);
    }

    public long copyTextArea(CPDFEditTextArea area) {
        return copy(area, false);
    }

    public long cutTextArea(CPDFEditTextArea area) {
        return copy(area, true);
    }

    public long copyImageArea(CPDFEditImageArea area) {
        return copy(area, false);
    }

    public long cutImageArea(CPDFEditImageArea area) {
        return copy(area, true);
    }

    public int getAreaInfoType(long handle) {
        CPDFEditArea copy = EditPages.clip(handle);
        return copy instanceof CPDFEditTextArea ? 1 : copy instanceof CPDFEditImageArea ? 2 : 0;
    }

    public CPDFEditTextArea pasteTextArea(long handle, RectF pos) {
        CPDFEditArea copy = EditPages.clip(handle);
        return copy instanceof CPDFEditTextArea && pos != null ? add((CPDFEditTextArea) copy.copyTo(this, pos.left, pos.top), null) : null;
    }

    public CPDFEditImageArea pasteImageArea(long handle, RectF pos) {
        CPDFEditArea copy = EditPages.clip(handle);
        return copy instanceof CPDFEditImageArea && pos != null ? add((CPDFEditImageArea) copy.copyTo(this, pos.left, pos.top), null) : null;
    }

    private long copy(CPDFEditArea area, boolean cut) {
        if (area == null || !area.isValid()) {
            return 0;
        }
        RectF frame = area.getFrame(false);
        CPDFEditArea copy;
        synchronized (lock()) {
            copy = area.copyTo(this, frame.left, frame.top);
        }
        if (copy == null) {
            return 0;
        }
        if (cut) {
            remove(area);
        }
        return EditPages.putClip(copy);
    }

    /** Mode bits: 1 case-sensitive, 2 whole word. Starts a session even when nothing matches. */
    public boolean findStart(String keyword, int searchMode, int startIndex) {
        synchronized (lock()) {
            found = new ArrayList<>();
            if (keyword == null || keyword.isEmpty()) {
                return false;
            }
            for (CPDFEditArea area : areas) {
                if (area instanceof CPDFEditTextArea) {
                    ((CPDFEditTextArea) area).find(keyword, (searchMode & 1) != 0, (searchMode & 2) != 0, found);
                }
            }
            return true;
        }
    }

    public ArrayList<CPDFEditFindSelection> getFinSelections() {
        synchronized (lock()) {
            return found == null ? new ArrayList<>() : new ArrayList<>(found);
        }
    }

    public void findClose() {
        synchronized (lock()) {
            found = null;
        }
    }

    public boolean canUndo() {
        synchronized (lock()) {
            return !undos.isEmpty();
        }
    }

    public boolean canRedo() {
        synchronized (lock()) {
            return !redos.isEmpty();
        }
    }

    public CPDFEditArea undo() {
        return undoRedo(undos, redos);
    }

    public CPDFEditArea redo() {
        return undoRedo(redos, undos);
    }

    private CPDFEditArea undoRedo(ArrayDeque<Step> from, ArrayDeque<Step> to) {
        synchronized (lock()) {
            if (from.isEmpty()) {
                return null;
            }
            Step step = from.pop();
            to.push(new Step(areas, step.area));
            areas = step.areas;
            for (Map.Entry<CPDFEditArea, Object> e : step.states.entrySet()) {
                e.getKey().restore(e.getValue());
            }
            preview = null;
            commit();
            return step.area != null && step.area.isValid() ? step.area : null;
        }
    }

    public void setEditUndoRedoCallback(EditUndoRedoCallback callback) {
        this.callback = callback;
    }

    /** The page content always holds the live model, so this is a plain render of the page. */
    public boolean renderEditPage(Bitmap bmp, float scale, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, int rotation, int alpha, int flag, boolean fitWidth, boolean darkTheme, long[] editAreaPtrs) {
        return cpdfPage.renderPage(bmp, scale, pageW, pageH, patchX, patchY, patchW, patchH, rotation, alpha, flag, fitWidth, darkTheme);
    }

    // ---- changes ----

    <T extends CPDFEditArea> T add(T area, CPDFEditArea replaced) {
        if (area == null) {
            return null;
        }
        synchronized (lock()) {
            change(area, null);
            List<CPDFEditArea> list = new ArrayList<>(areas);
            int i = replaced == null ? -1 : list.indexOf(replaced);
            if (i >= 0) {
                list.set(i, area);
            } else {
                list.add(area);
            }
            areas = Collections.unmodifiableList(list);
            commit();
            return area;
        }
    }

    private boolean remove(CPDFEditArea area) {
        synchronized (lock()) {
            if (area == null || !areas.contains(area)) {
                return false;
            }
            change(area, null);
            List<CPDFEditArea> list = new ArrayList<>(areas);
            list.remove(area);
            areas = Collections.unmodifiableList(list);
            commit();
            return true;
        }
    }

    /** Records the page as it is (or as step kept it) for undo, before area changes. */
    void change(CPDFEditArea area, Step step) {
        undos.push(step != null ? step : new Step(areas, area));
        redos.clear();
        preview = null;
    }

    /** Keeps the page as it was before the first live-preview move of area. */
    void preview(CPDFEditArea area) {
        if (preview == null || preview.area != area) {
            preview = new Step(areas, area);
        }
    }

    Step takePreview(CPDFEditArea area) {
        Step step = preview;
        preview = null;
        return step != null && step.area == area ? step : null;
    }

    /** Writes the model into the page content and tells the page view. */
    void commit() {
        Set<CPDFEditArea> model = new HashSet<>();
        for (CPDFEditArea area : areas) {
            if (area.dirty) {
                model.add(area);
            }
        }
        // original operators of changed or removed areas are blanked; an area sharing one of them
        // is then drawn from the model too
        Set<Integer> erased = new HashSet<>();
        boolean grown = true;
        while (grown) {
            grown = false;
            erased.clear();
            for (CPDFEditArea area : originals) {
                if (model.contains(area) || !areas.contains(area)) {
                    erased.addAll(area.ops);
                }
            }
            for (CPDFEditArea area : areas) {
                if (area.ops != null && !model.contains(area) && !Collections.disjoint(area.ops, erased)) {
                    model.add(area);
                    grown = true;
                }
            }
        }
        List<CPDFEditArea> drawn = new ArrayList<>();
        for (CPDFEditArea area : areas) {
            if (model.contains(area)) {
                drawn.add(area);
            }
        }
        synchronized (document) {
            try {
                content.write(erased, drawn);
            } catch (IOException | RuntimeException ignored) {
                // the page keeps its previous content
            }
        }
        final EditUndoRedoCallback cb = callback;
        if (cb != null) {
            final int index = pageIndex();
            final boolean canUndo = !undos.isEmpty();
            final boolean canRedo = !redos.isEmpty();
            EditPages.post(() -> {
                cb.onUndoRedoCallback(index, canUndo, canRedo);
                cb.onUpdateUI(index);
            });
        }
    }
}

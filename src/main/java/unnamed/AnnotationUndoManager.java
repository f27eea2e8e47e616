/*
 * Keeps undo and redo history for annotation edits shown in a PDF reader view. Each history step
 * is two pushes: the annotation goes onto undoStack or redoStack, and the change goes onto that
 * annotation's own change stack in undoChanges or redoChanges. undo and redo pop both, then apply
 * the opposite action. An INSERT becomes a removal, a REMOVE becomes a reinsertion, and any other
 * operation is handed to the annotation's own undo or redo. The inverse change is then recorded on
 * the other side. Page work runs as tasks posted to the reader view, so some history entries
 * appear only after those tasks run. New edits are recorded only after enable(true).
 */
package unnamed;

import android.util.SparseArray;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.undo.CPDFUndoLogListener;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.core.undo.OnUndoHistoryChangeListener;
import com.bririzo.core.undo.exception.CPDFRedoFailedException;
import com.bririzo.core.undo.exception.CPDFUndoFailedException;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class AnnotationUndoManager implements CPDFUndoManager {
    /**
     * One entry per recorded step, newest on top; the same annotation can appear several times,
     * and its matching changes are stacked in undoChanges.
     */
    private final Stack undoStack;
    private final Stack redoStack;
    private final ArrayList historyListeners = new ArrayList();
    /**
     * Keyed by annotation through HashMap, so lookups rely on the annotation's equals and
     * hashCode.
     */
    private final HashMap undoChanges;
    private final HashMap redoChanges;
    private final CPDFReaderView readerView;
    /**
     * Starts false, so recordChange ignores every edit until enable(true) is called.
     */
    private boolean enabled = false;
    private CPDFUndoLogListener logListener;

    public AnnotationUndoManager(CPDFReaderView readerView) {
        // A limit of 100 is used when none is given.
        this(readerView, 100);
    }

    public AnnotationUndoManager(CPDFReaderView readerView, int limit) {
        this.undoChanges = new HashMap();
        this.redoChanges = new HashMap();
        // A limit of 0 or less throws IllegalArgumentException before any stack is created.
        if(limit < 1) {
            throw new IllegalArgumentException("Maximum undo stack size cannot be less than 1.");
        } else {
            this.undoStack = new Stack();
            this.redoStack = new Stack();
            this.readerView = readerView;
        }
    }

    /**
     * Closes every redo annotation that has a pending REMOVE change before dropping all redo
     * state. Those annotations exist only so that a redo can re-insert them, and they are closed
     * once per REMOVE entry found.
     */
    private void clearRedoHistory() {
        if(this.redoStack.size() != 0) {
            Iterator iterator = this.redoStack.iterator();

            while(iterator.hasNext()) {
                UndoableAnnotation annotation = (UndoableAnnotation)iterator.next();
                if(annotation != null) {
                    // Because each change stack is cleared after its walk, an annotation that
                    // occurs several times in the redo stack is processed only on its first
                    // occurrence.
                    Stack p = (Stack)this.redoChanges.get(annotation);
                    if(p != null && p.size() > 0) {
                        Iterator changeIterator = p.iterator();

                        while(changeIterator.hasNext()) {
                            CPDFAnnotationChange change = (CPDFAnnotationChange)changeIterator.next();
                            if(change != null && change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                                annotation.close();
                            }
                        }

                        p.clear();
                    }
                }
            }
        }

        // Both maps and the stack are emptied even when the redo stack was already empty.
        this.redoChanges.clear();
        this.redoStack.clear();
    }

    /**
     * Reinserts the annotation on the given page at its former annotation index. It then records
     * an INSERT change, on the redo side when forRedo is true and on the undo side otherwise. All
     * of this happens inside a posted task, so nothing is recorded before the task runs.
     */
    private void insertAnnotation(final UndoableAnnotation undoAnnotation, final int insertIntoPage, final int insertIntoIndex, final boolean forRedo) {
        if(insertIntoPage >= 0 || undoAnnotation != null) {
            if(this.readerView != null) {
                if(undoAnnotation != null) {
                    long time = 0L;
                    // An off-screen page is scrolled to first, and the task is delayed 300 ms so
                    // the page view can exist by the time it runs.
                    if(!this.readerView.isPageInScreen(insertIntoPage)) {
                        this.readerView.setDisplayPageIndex(insertIntoPage, false);
                        time = 300L;
                    }

                    this.readerView.postDelayed(new Runnable() {
                        public void run() {
                            CPDFPageView pdfPageView = (CPDFPageView)AnnotationUndoManager.this.readerView.getChild(insertIntoPage);
                            // If the page view is still missing, the task does nothing, so no
                            // change is recorded for this step.
                            if(pdfPageView != null) {
                                CPDFAnnotation pdfAnnotation = ((CPDFBaseAnnotImpl)undoAnnotation).onGetAnnotation();
                                if(pdfAnnotation != null) {
                                    CPDFPage pdfPage;
                                    // When addToPage reports failure, a new annotation of the same
                                    // type is created on the page and given the old attributes.
                                    // From then on, pdfAnnotation refers to the new object.
                                    if(!pdfAnnotation.addToPage()) {
                                        pdfPage = AnnotationUndoManager.this.readerView.getPDFDocument() == null?null:AnnotationUndoManager.this.readerView.getPDFDocument().pageAtIndex(insertIntoPage);
                                        if(pdfPage == null) {
                                            return;
                                        }

                                        // Recreate the annotation on the page and copy the old attributes over
                                        CPDFAnnotation newAnnotation = pdfPage.addAnnot(pdfAnnotation.getType());
                                        if(newAnnotation == null) {
                                            return;
                                        }

                                        newAnnotation.applyAnnotationAttr(pdfAnnotation.getAnnotationAttr());
                                        newAnnotation.addToPage();
                                        pdfPage.addAnnot(newAnnotation);
                                        pdfAnnotation = newAnnotation;
                                    } else {
                                        pdfPage = AnnotationUndoManager.this.readerView.getPDFDocument() == null?null:AnnotationUndoManager.this.readerView.getPDFDocument().pageAtIndex(insertIntoPage);
                                        if(pdfPage == null) {
                                            return;
                                        }

                                        pdfPage.addAnnot(pdfAnnotation);
                                    }

                                    boolean isMoved = false;
                                    // The stacking index is restored only when the native index
                                    // differs; isMoved tells the page view that the order changed.
                                    // For example, a requested index of 2 against a native index
                                    // of 4 moves the annotation back to 2.
                                    if(insertIntoIndex != pdfAnnotation.getAnnotIndexFromNative()) {
                                        isMoved = true;
                                        pdfAnnotation.moveAnnotIndex(insertIntoIndex);
                                    }

                                    CPDFBaseAnnotImpl annotImpl = pdfPageView.addAnnotation(pdfAnnotation, false, false, isMoved);
                                    // The INSERT change carries the requested index, so undoing it
                                    // again removes the same slot.
                                    final CPDFAnnotationChange change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT, insertIntoPage);
                                    change.setAnnotIndex(insertIntoIndex);
                                    // The page view returns a new wrapper, so history entries are
                                    // moved onto it before the new change is pushed under that
                                    // wrapper.
                                    AnnotationUndoManager.this.replaceAnnotation(undoAnnotation, annotImpl);
                                    // forRedo is true when called from undo: reinsertion undoes a
                                    // REMOVE, so its inverse belongs on the redo stack.
                                    if(forRedo) {
                                        AnnotationUndoManager.this.pushRedoChange(annotImpl, change);
                                    } else {
                                        AnnotationUndoManager.this.pushUndoChange(annotImpl, change);
                                    }

                                }
                            }
                        }
                    }, time);
                }
            }
        }
    }

    /**
     * Removes the annotation from its page in a posted task, with the same scroll and 300 ms delay
     * as insertion. No change is recorded here; callers push the REMOVE themselves.
     */
    private void removeAnnotation(final UndoableAnnotation undoAnnotation, final int deleteFromPage) {
        if(deleteFromPage >= 0 || undoAnnotation != null) {
            if(this.readerView != null) {
                if(undoAnnotation != null) {
                    long time = 0L;
                    if(!this.readerView.isPageInScreen(deleteFromPage)) {
                        this.readerView.setDisplayPageIndex(deleteFromPage, false);
                        time = 300L;
                    }

                    this.readerView.postDelayed(new Runnable() {
                        public void run() {
                            CPDFPageView pdfPageView = (CPDFPageView)AnnotationUndoManager.this.readerView.getChild(deleteFromPage);
                            if(pdfPageView != null) {
                                // The page view drops the annotation first, then the native
                                // annotation is removed together with its reply annotations.
                                pdfPageView.deleteAnnotation(((CPDFBaseAnnotImpl)undoAnnotation).onGetAnnotation());
                                CPDFAnnotation pdfAnnotation = ((CPDFBaseAnnotImpl)undoAnnotation).onGetAnnotation();
                                pdfAnnotation.removeFromPageIncludeReplyAnnot();
                            }
                        }
                    }, time);
                }
            }
        }
    }

    /**
     * Pushes the change onto the annotation's redo change stack and the annotation onto redoStack.
     * It then notifies history listeners from a posted task, after this call returns. Nothing
     * happens when the reader view or annotation is null.
     */
    private void pushRedoChange(final UndoableAnnotation undoAnnotation, final CPDFAnnotationChange change) {
        if(this.readerView != null) {
            if(undoAnnotation != null) {
                Stack p = (Stack)this.redoChanges.get(undoAnnotation);
                if(p == null) {
                    p = new Stack();
                }

                p.push(change);
                // Storing the stack again is needed when a new stack was just created for this
                // annotation.
                this.redoChanges.put(undoAnnotation, p);
                this.redoStack.push(undoAnnotation);
                this.readerView.post(new Runnable() {
                    public void run() {
                        Iterator iterator = AnnotationUndoManager.this.historyListeners.iterator();

                        while(true) {
                            OnUndoHistoryChangeListener l;
                            do {
                                if(!iterator.hasNext()) {
                                    return;
                                }

                                l = (OnUndoHistoryChangeListener)iterator.next();
                            } while(l == null);

                            // Null listeners are skipped, and a null change is still pushed but
                            // causes no notification.
                            if(change != null) {
                                l.onUndoHistoryChanged(AnnotationUndoManager.this, change.getOperation(), undoAnnotation.getAnnotType());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Mirrors pushRedoChange for the undo side, with the same null checks and posted notification.
     */
    private void pushUndoChange(final UndoableAnnotation undoAnnotation, final CPDFAnnotationChange change) {
        if(this.readerView != null) {
            if(undoAnnotation != null) {
                Stack p = (Stack)this.undoChanges.get(undoAnnotation);
                if(p == null) {
                    p = new Stack();
                }

                p.push(change);
                this.undoChanges.put(undoAnnotation, p);
                this.undoStack.push(undoAnnotation);
                this.readerView.post(new Runnable() {
                    public void run() {
                        Iterator iterator = AnnotationUndoManager.this.historyListeners.iterator();

                        while(true) {
                            OnUndoHistoryChangeListener l;
                            do {
                                if(!iterator.hasNext()) {
                                    return;
                                }

                                l = (OnUndoHistoryChangeListener)iterator.next();
                            } while(l == null);

                            if(change != null) {
                                l.onUndoHistoryChanged(AnnotationUndoManager.this, change.getOperation(), undoAnnotation.getAnnotType());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Puts newAnnotation into every slot of both stacks whose entry's compare returns true for it.
     * It then moves the change stacks stored under oldAnnotation to newAnnotation. For example, a
     * redo stack [A, B, C] where A and C match gives [N, B, N].
     */
    private void replaceAnnotation(UndoableAnnotation oldAnnotation, UndoableAnnotation newAnnotation) {
        ArrayList positions = new ArrayList();

        int index;
        Iterator iterator;
        Integer position;
        for(index = 0; index < this.redoStack.size(); ++index) {
            if(this.redoStack.get(index) != null && ((UndoableAnnotation)this.redoStack.get(index)).compare(newAnnotation)) {
                positions.add(Integer.valueOf(index));
            }
        }

        if(positions.size() > 0) {
            iterator = positions.iterator();

            while(iterator.hasNext()) {
                position = (Integer)iterator.next();
                // Removing and inserting at the same index keeps the stack size unchanged, so the
                // remaining saved positions still point at the right slots.
                this.redoStack.remove(position.intValue());
                this.redoStack.insertElementAt(newAnnotation, position.intValue());
            }
        }

        positions.clear();

        for(index = 0; index < this.undoStack.size(); ++index) {
            if(this.undoStack.get(index) != null && ((UndoableAnnotation)this.undoStack.get(index)).compare(newAnnotation)) {
                positions.add(Integer.valueOf(index));
            }
        }

        if(positions.size() > 0) {
            iterator = positions.iterator();

            while(iterator.hasNext()) {
                position = (Integer)iterator.next();
                this.undoStack.remove(position.intValue());
                this.undoStack.insertElementAt(newAnnotation, position.intValue());
            }
        }

        // If newAnnotation already had an entry, put replaces its change stack with the one moved
        // from oldAnnotation.
        if(this.undoChanges.containsKey(oldAnnotation)) {
            Stack stack = (Stack)this.undoChanges.remove(oldAnnotation);
            this.undoChanges.put(newAnnotation, stack);
        }

        if(this.redoChanges.containsKey(oldAnnotation)) {
            Stack stack = (Stack)this.redoChanges.remove(oldAnnotation);
            this.redoChanges.put(newAnnotation, stack);
        }

    }

    /**
     * Entry point for edits made outside undo and redo. Null arguments are ignored, and so is
     * every call while disabled.
     */
    public void recordChange(UndoableAnnotation undoAnnotation, CPDFAnnotationChange change) {
        if(undoAnnotation != null && change != null) {
            if(this.enabled) {
                // Only INSERT and REMOVE discard the redo history; other operations are pushed
                // with redo entries kept.
                if(change.getOperation() == CPDFAnnotationChange.Operation.INSERT || change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                    this.redoChanges.clear();
                    this.redoStack.clear();
                    if(this.logListener != null) {
                        String log = null;
                        // A log line is written only when the change carries attributes. Both
                        // branches cover the two operations that reach here, so log is always set
                        // before onLog.
                        if(change.getAnnotationAttr() != null) {
                            if(change.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                                log = "add [" + change.getAnnotationAttr().getType().toString() + "] annotation , reason:manual operation";
                            } else if(change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                                log = "remove [" + change.getAnnotationAttr().getType().toString() + "] annotation , reason:manual operation";
                            }

                            this.logListener.onLog(log);
                        }
                    }
                }

                // Every accepted change goes onto the undo side, whatever its operation.
                this.pushUndoChange(undoAnnotation, change);
            }
        }
    }

    /**
     * Asks the page view for a replacement for each undo entry, collects them by stack index
     * first, and then swaps them in. This way the stack is not changed while it is being scanned.
     */
    public void updateDirtyAnnotations(CPDFPageView pageView) {
        SparseArray tarList = new SparseArray();

        int index;
        CPDFBaseAnnotImpl eachAnnot;
        for(index = 0; index < this.undoStack.size(); ++index) {
            // Undo entries are cast to CPDFBaseAnnotImpl, so every entry must be of that type when
            // this runs.
            eachAnnot = pageView.judgeDirtyAnnotation((CPDFBaseAnnotImpl)this.undoStack.get(index));
            if(eachAnnot != null) {
                // append suits the SparseArray here because indices are added in ascending order.
                tarList.append(index, eachAnnot);
            }
        }

        for(index = 0; index < tarList.size(); ++index) {
            int key = tarList.keyAt(index);
            eachAnnot = (CPDFBaseAnnotImpl)tarList.get(key);
            // replaceAnnotation may also replace other slots whose entries match the replacement,
            // not just this key.
            this.replaceAnnotation((CPDFBaseAnnotImpl)this.undoStack.get(key), eachAnnot);
        }

    }

    public boolean canUndo() {
        return this.undoStack.size() >= 1;
    }

    public boolean canRedo() {
        return this.redoStack.size() >= 1;
    }

    public void undo() {
        if(!this.canUndo()) {
            throw new CPDFUndoFailedException("Undo stack is empty");
        } else {
            // Any open context menu is dismissed before the page changes under it.
            IContextMenuShowListener contextMenuListener = this.readerView.getContextMenuShowListener();
            if(contextMenuListener != null) {
                contextMenuListener.dismissContextMenu();
            }

            // The annotation is popped before its change. Because every push adds both, the top
            // change of its stack is the step being undone.
            final UndoableAnnotation undoAnnotation = (UndoableAnnotation)this.undoStack.pop();
            if(undoAnnotation != null) {
                Stack stack = (Stack)this.undoChanges.get(undoAnnotation);
                CPDFAnnotationChange actionItem = null;
                if(stack != null) {
                    try {
                        // An empty change stack throws EmptyStackException; it is caught and
                        // leaves actionItem null.
                        actionItem = (CPDFAnnotationChange)stack.pop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(actionItem == null) {
                    // With no change to apply, the popped annotation is dropped and nothing goes
                    // onto the redo side.
                    return;
                }

                String log;
                if(actionItem.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                    if(this.logListener != null && actionItem.getAnnotationAttr() != null) {
                        log = "delete [" + actionItem.getAnnotationAttr().getType().toString() + "] annotation , reason:execute undo operator";
                        this.logListener.onLog(log);
                    }

                    // The REMOVE for redo is pushed right away, while the removal itself runs
                    // later in the posted task.
                    this.removeAnnotation(undoAnnotation, actionItem.getAffectPageIndex());
                    CPDFAnnotationChange rChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, actionItem.getAffectPageIndex());
                    rChange.setAnnotIndex(actionItem.getAnnotIndex());
                    this.pushRedoChange(undoAnnotation, rChange);
                } else if(actionItem.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                    if(this.logListener != null && actionItem.getAnnotationAttr() != null) {
                        log = "add [" + actionItem.getAnnotationAttr().getType().toString() + "] annotation , reason:execute undo operator";
                        this.logListener.onLog(log);
                    }

                    // The matching INSERT reaches the redo side only when the posted reinsertion
                    // finds its page view.
                    this.insertAnnotation(undoAnnotation, actionItem.getAffectPageIndex(), actionItem.getAnnotIndex(), true);
                } else {
                    // fChange captures the attributes current before the undo, so a redo can
                    // restore them. It is pushed when the callback supplies no replacement
                    // annotation.
                    final CPDFAnnotationChange fChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, actionItem.getAffectPageIndex());
                    fChange.setAnnotIndex(actionItem.getAnnotIndex());
                    fChange.setAnnotationAttr(undoAnnotation.getAnnotAttr());
                    // The isCustomFillAndStrole argument is always false here.
                    undoAnnotation.undo(actionItem.getAnnotationAttr(), actionItem.getAffectPageIndex(), false, new UndoableAnnotation.UndoCallback() {
                        @Override
                        public void onResult(UndoableAnnotation annotation, CPDFAnnotationChange change) {
                            if(annotation != null) {
                                AnnotationUndoManager.this.replaceAnnotation(undoAnnotation, annotation);
                                AnnotationUndoManager.this.pushRedoChange(annotation, change);
                            } else {
                                AnnotationUndoManager.this.pushRedoChange(undoAnnotation, fChange);
                            }

                        }
                    });
                }

                // This is reached only with a non-null stack, since a null stack leaves actionItem
                // null and returns earlier. An emptied change stack is removed from the map.
                if(stack.size() == 0) {
                    this.undoChanges.remove(undoAnnotation);
                }

            }
        }
    }

    /**
     * Mirrors undo with the sides swapped. Inverse changes go onto the undo stack, and no log
     * lines are written.
     */
    public void redo() {
        if(!this.canRedo()) {
            throw new CPDFRedoFailedException("Redo stack is empty");
        } else {
            IContextMenuShowListener contextMenuListener = this.readerView.getContextMenuShowListener();
            if(contextMenuListener != null) {
                contextMenuListener.dismissContextMenu();
            }

            final UndoableAnnotation undoAnnotation = (UndoableAnnotation)this.redoStack.pop();
            if(undoAnnotation != null) {
                Stack stack = (Stack)this.redoChanges.get(undoAnnotation);
                CPDFAnnotationChange actionItem = null;
                if(stack != null) {
                    try {
                        actionItem = (CPDFAnnotationChange)stack.pop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(actionItem == null) {
                    return;
                }

                if(actionItem.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                    this.removeAnnotation(undoAnnotation, actionItem.getAffectPageIndex());
                    CPDFAnnotationChange rChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, actionItem.getAffectPageIndex());
                    rChange.setAnnotIndex(actionItem.getAnnotIndex());
                    this.pushUndoChange(undoAnnotation, rChange);
                } else if(actionItem.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                    // forRedo is false, so the INSERT produced by reinsertion is pushed onto the
                    // undo side.
                    this.insertAnnotation(undoAnnotation, actionItem.getAffectPageIndex(), actionItem.getAnnotIndex(), false);
                } else {
                    final CPDFAnnotationChange fChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, actionItem.getAffectPageIndex());
                    fChange.setAnnotIndex(actionItem.getAnnotIndex());
                    fChange.setAnnotationAttr(undoAnnotation.getAnnotAttr());
                    // The annotation's redo applies the stored attributes, and fChange again holds
                    // the pre-redo attributes for the undo side.
                    undoAnnotation.redo(actionItem.getAnnotationAttr(), actionItem.getAffectPageIndex(), false, new UndoableAnnotation.UndoCallback() {
                        @Override
                        public void onResult(UndoableAnnotation annotation, CPDFAnnotationChange change) {
                            if(annotation != null) {
                                AnnotationUndoManager.this.replaceAnnotation(undoAnnotation, annotation);
                                AnnotationUndoManager.this.pushUndoChange(annotation, change);
                            } else {
                                AnnotationUndoManager.this.pushUndoChange(undoAnnotation, fChange);
                            }

                        }
                    });
                }

            }
        }
    }

    @Override
    public void clearHistory() {
        // Redo history is cleared through clearRedoHistory, so annotations waiting on a REMOVE
        // redo are closed first.
        this.clearRedoHistory();
        this.undoStack.clear();
        this.undoChanges.clear();
        Iterator iterator = this.historyListeners.iterator();

        // Listeners are told synchronously with REMOVE_ALL and type UNKNOWN, unlike pushes, which
        // notify from a posted task.
        while(iterator.hasNext()) {
            OnUndoHistoryChangeListener l = (OnUndoHistoryChangeListener)iterator.next();
            if(l != null) {
                l.onUndoHistoryChanged(this, CPDFAnnotationChange.Operation.REMOVE_ALL, CPDFAnnotation.Type.UNKNOWN);
            }
        }

        // The log listener is detached, so addLogListener must be called again for further logs.
        this.logListener = null;
    }

    public void addOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener) {
        // Nothing stops duplicates or null here; null entries are skipped when notifying.
        this.historyListeners.add(listener);
    }

    public void removeOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener) {
        this.historyListeners.remove(listener);
    }

    public void enable(boolean t) {
        this.enabled = t;
    }

    @Override
    public boolean isEnable() {
        return this.enabled;
    }

    public void addLogListener(CPDFUndoLogListener logListener) {
        this.logListener = logListener;
    }

}

/*
 * Walks a document node tree and reports each node to a delegate, which builds the matching viewer
 * controllers. Section nodes are reported first, then their children are visited on tasks
 * submitted to the shared executor. Each child visit gets its own copy of the step state, so the
 * parent controller a section sets applies only inside that section. Every submitted task's future
 * goes into a shared list, and waitIteratingEnds blocks until all of them, including ones added
 * while waiting, have finished.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class DocumentIterator {

    /**
     * Step state passed down the tree: the container controller that controllers for the current
     * node are attached to.
     */
    public class CurrentStepState {

        public IViewerContainerController parentViewerController;

        /**
         * Shallow copy that shares the same parent controller reference, so a child visit can
         * replace its parent without changing its siblings' state.
         */
        @Override
        public CurrentStepState clone() {

            CurrentStepState lState = new CurrentStepState();
            lState.parentViewerController = parentViewerController;
            return lState;
        }
    }

    Commander commander;
    IDocumentIteratorDelegate documentIteratorDelegate;

    /**
     * Synchronized because worker tasks add futures while waitIteratingEnds reads the list on
     * another thread.
     */
    List<Future<?>> allFutures = Collections.synchronizedList(new ArrayList<Future<?>>());

    /**
     * Reports iNode to the delegate by kind and, for sections, schedules its children; includeRoot
     * false skips only this node's callback, because children are always visited with true.
     */
    public void visitData(RWNode iNode, CurrentStepState iState, boolean includeRoot) {

        // Checked at every node, so once cancelled, no further callbacks run and no further tasks
        // are submitted.
        if (!getDocumentIteratorDelegate().isRenderingCancelled()) {

            final CurrentStepState lState = iState;
            int lUnitType = iNode.getNodeDef().getUnitType();
            boolean lIncludeRoot = includeRoot;

            if (iNode.getNodeDef().isSection()) {

                if (lIncludeRoot) {
                    // onSection may replace lState.parentViewerController with the new section
                    // controller; this runs before the children task is submitted, so the children
                    // see it.
                    getDocumentIteratorDelegate().onSection(iNode, lState);
                }

                final ArrayList<RWNode> lChildNodes = getDocumentIteratorDelegate().getChildrenListToRender((BaseRWSection) iNode);
                // An empty child list submits no task and adds no future.
                if (lChildNodes.size() > 0) {

                    // children are visited asynchronously, each with its own copy of the state
                    Runnable lRunnable = new Runnable() {
                        @Override
                        public void run() {

                            // Siblings are visited one after another inside this task; each nested
                            // section submits its own task, so deeper levels run in parallel.
                            for (RWNode rwNode : lChildNodes) {

                                // Cloning iState, which holds the section's controller by now,
                                // keeps one child's parent change from reaching the next child.
                                CurrentStepState lState = iState.clone();
                                visitData(rwNode, lState, true);
                            }
                        }
                    };

                    Future<?> lFuture = ViewerControllerFactory.getExecutorService().submit(lRunnable);
                    getAllFutures().add(lFuture);
                }
            } else {

                // Widget, grid, graph, grid-graph and visualization units are all handled as
                // templates; unit types not listed here get no callback and are not descended
                // into.
                if (EnumRWUnitTypes.RWUNIT_WIDGET == lUnitType || EnumRWUnitTypes.RWUNIT_GRID == lUnitType || EnumRWUnitTypes.RWUNIT_GRAPH == lUnitType || EnumRWUnitTypes.RWUNIT_GRIDGRAPH == lUnitType || EnumRWUnitTypes.RWUNIT_MOJOVISUALIZATION == lUnitType) {

                    if (lIncludeRoot) {
                        getDocumentIteratorDelegate().onTemplate(iNode, lState);
                    }

                } else if (EnumRWUnitTypes.RWUNIT_FIELDGROUP == lUnitType) {

                    if (lIncludeRoot) {
                        getDocumentIteratorDelegate().onFieldGroup(iNode, lState);
                    }
                } else if (EnumRWUnitTypes.RWUNIT_CONTROL == lUnitType) {

                    if (lIncludeRoot) {
                        getDocumentIteratorDelegate().onControl(iNode, lState);
                    }
                }
            }
        }

    }

    /**
     * Blocks the caller until every task submitted during the walk has finished.
     */
    public void waitIteratingEnds() {

        // repeat until no new futures were added while waiting
        int totalNum = 0;
        do {
            // Snapshot of the count so futures added during this pass are handled by a later pass.
            totalNum = getAllFutures().size();
            for (int i = 0; i < totalNum; i++) {
                try {
                    Future<?> lFuture = getAllFutures().get(i);
                    // Waiting on a finished future returns at once, so the repeat passes from
                    // index 0 only block on new tasks.
                    lFuture.get();
                } catch (InterruptedException e) {
                    // Interrupted or failed tasks are only printed; waiting goes on with the
                    // remaining futures.
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        } while (totalNum != getAllFutures().size());

    }

    /** getters & setters **/

    public Commander getCommander() {
        return commander;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }

    public IDocumentIteratorDelegate getDocumentIteratorDelegate() {
        return documentIteratorDelegate;
    }

    public void setDocumentIteratorDelegate(IDocumentIteratorDelegate documentIteratorDelegate) {
        this.documentIteratorDelegate = documentIteratorDelegate;
    }

    public List<Future<?>> getAllFutures() {
        return allFutures;
    }

    /**
     * Replaces the synchronized list with the given list.
     */
    public void setAllFutures(ArrayList<Future<?>> allFutures) {
        this.allFutures = allFutures;
    }

}

/*
 * Creates the viewer controller that matches an EnumViewerControllerType, passing each one the
 * same Commander and RWNode model, and tags the result with its type. The class also owns one
 * fixed-size thread pool, created when the class loads and shared through static fields and
 * getExecutorService.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.ui.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewerControllerFactory {

    /**
     * The pool gets one thread per CPU core reported by Utils.getNumCores, so a 4-core device gets
     * 4 worker threads.
     */
    public static int THREAD_NUM = Utils.getNumCores() * 1;
    public static ExecutorService executorService = Executors.newFixedThreadPool(THREAD_NUM);

    public ViewerControllerFactory() {}
    
    public static ExecutorService getExecutorService() {
      return executorService;
    }

    /**
     * Each named type maps to one concrete controller class. The factory calls setType on every
     * result, so callers can read back which enum value produced it.
     */
    public static IViewerController newViewerController(
            EnumViewerControllerType type, Commander controlCommander,
            RWNode model) {

        IViewerController vc = null;
        
        switch (type) {
            case ViewerControllerRootViewerContainerType:
                vc = new RootViewerController(controlCommander, model);
                break;
            case ViewerControllerLayoutContainerType:
                vc = new LayoutContainerViewerController(controlCommander, model);
                break;
            case ViewerControllerLayoutType:
                vc = new LayoutViewerController(controlCommander, model);
                break;
            case ViewerControllerSectionType:
                vc = new SectionViewerController(controlCommander, model);
                break;
            case ViewerControllerSubSectionType:
                vc = new SubsectionViewerController(controlCommander, model);
                break;
            case ViewerControllerPanelStackType:
                vc = new PanelStackViewerController(controlCommander, model);
                break;
            case ViewerControllerPanelType:
                vc = new PanelViewerController(controlCommander, model);
                break;
            case ViewerControllerSelectorType:
                vc = new SelectorViewerController(controlCommander, model);
                break;
            case ViewerControllerTemplateType:
                vc = new TemplateViewerController(controlCommander, model);
                break;
            case ViewerControllerFieldGroupType:
                vc = new FieldGroupViewerController(controlCommander, model);
                break;
            case ViewerControllerGroupByType:
                vc = new GroupbyViewerController(controlCommander, model);
                break;
            case ViewerControllerInfoWindowType:
                vc = new InfoWindowViewerController(controlCommander, model);
                break;
            case ViewerControllerDefaultType:
                vc = new ViewerContainerController(controlCommander, model);
                // For the default container type, the factory builds the viewer itself, but only
                // when it is already on the main thread. It does not call createViewer for the
                // other types.
                if (Utils.isMainThread()) {
                    vc.createViewer();
                }
                break;
            default: break;
        }
        
        vc.setType(type);
        return vc; 
    }
    
    
}

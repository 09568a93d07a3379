/*
 * Pairs an animation flag with a list of render instructions. The no-argument constructor sets the
 * flag to false and leaves the list null, and the other constructor stores both arguments as
 * given.
 */
package com.ralrerix.android.ui.view;

import java.util.ArrayList;

public class GraphUnit {


    public GraphUnit()
    {
        IsAnimated = false;
        mInstructionList = null;
    }
    public GraphUnit(boolean isAnimated, ArrayList<RenderInstruction> instructionList)
    {
        IsAnimated = isAnimated;
        mInstructionList = instructionList;
    }
    public boolean IsAnimated;
    public ArrayList<RenderInstruction> mInstructionList;
}

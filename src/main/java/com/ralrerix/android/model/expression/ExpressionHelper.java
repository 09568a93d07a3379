package com.ralrerix.android.model.expression;

/**
 * Maps rank and position functions to MRP codes and back, and tests branch operator nodes.
 */
public class ExpressionHelper {

    /**
     * Resolves the MRP function equivalent of the specified function, so that the resolved
     * MRP function can be applied by {@link #updateNodeWithMRPFunction}.
     *
     * @param operand1 A promoted operand portion in MRP.
     * @return the MRP function, or 0 if the function can't be emulated
     */
    public static int resolveMRPFunctionFromFunction(int function, String operand1) {
        // Returns 0 for any function without an MRP form, and callers must treat 0 as unsupported.
        // For example, 35 gives 7, and 10 with operand1 "-1" gives 5.
        switch (function) {
            case 6:    /* For Above() when no operand */
            case 35:   /* For Above(,,) with operands */
                return 7;

            case 7:   /* For Below() when no operand */
            case 36:  /* For Below(,,) with operand */
                return 8;

            case 8:   /* For RankAsc() when no operand */
            case 10:  /* For Rank() when no operand */
            case 37:  /* For RankAsc(,) with operand */
                // Rank functions resolve only when operand1 is exactly "0" or "-1". A null or any
                // other value falls through to 0.
                if (operand1 != null) {
                    if (operand1.equals("0")) {
                        return 4;
                    } else if (operand1.equals("-1")) {
                        return 5;
                    }
                }
                break;

            case 9:  /* For RankDesc() when no operands */
            case 11: /* For AltRank when no operands */
            case 38: /* For RankDesc(,) when with operands */
                // Same operand rule as the ascending rank group above, but it maps to 1 or 2
                // instead of 4 or 5.
                if (operand1 != null) {
                    if (operand1.equals("0")) {
                        return 1;
                    } else if (operand1.equals("-1")) {
                        return 2;
                    }
                }
                break;

            case 17:  /* For PctRank() when no operand */
            case 39:  /* For PctRank(,) when with operand */
                return 3;

            case 40:
                return 9;

            case 41:
                return 10;

            // Current and Previous share one MRP code, so Current cannot be told apart after the
            // mapping.
            case 71:   /* For Current */
            case 44:  /* For Previous */
                return 6;

            case 42:
                return 11;

            case 137:
                return 12;
            default: // unsupported function - can't emulate this
                break;
        }

        return 0; //invalid value

    }

    /**
     * Based on MRP Function, update Operator node, inner node params. 
     *
     * @param mrpFunction MRP function 
     * @param outerOperatorNode Outer operator node
     * @param innerOperatorNode inner operator node 
     * @param isAscendingRank isAscendingRank 
     */
    public static void updateNodeWithMRPFunction(int mrpFunction, OperatorNode outerOperatorNode, OperatorNode innerOperatorNode, boolean isAscendingRank) {
        // An unknown code, including 0, leaves both nodes untouched. For codes 1 to 12 the outer
        // node must not be null.
        switch (mrpFunction) {
            case 1: // reporttitledesc

                outerOperatorNode.setFunction(11);
                // Property writes are skipped when the map is null, but the outer function is
                // still changed.
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case 2: // report desc

                outerOperatorNode.setFunction(11);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "-1");
                }
                break;

            case 3: //pct rank

                outerOperatorNode.setFunction(17);
                // isAscendingRank matters only for codes 3 and 6. Ascending writes an empty
                // string, and any other direction writes "0".
                if (isAscendingRank) {
                    if (innerOperatorNode.getProperties() != null) {
                        (innerOperatorNode.getProperties()).put("4", "");
                    }
                } else {
                    if (innerOperatorNode.getProperties() != null) {
                        innerOperatorNode.getProperties().put("4", "0");
                    }
                }
                break;

            case 4: // region

                // Codes 4 and 5 both end as function 8. For example, resolving 10 with "0" gives
                // 4, which comes back as 8 and not 10.
                outerOperatorNode.setFunction(8);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case 5: // regiontitle

                outerOperatorNode.setFunction(8);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "-1");
                }
                break;

            case 6: // intrareport prev
                outerOperatorNode.setFunction(44);
                if (isAscendingRank) {
                    if (innerOperatorNode.getProperties() != null) {
                        innerOperatorNode.getProperties().put("4", "");
                    }
                } else {
                    if (innerOperatorNode.getProperties() != null) {
                        innerOperatorNode.getProperties().put("4", "0");
                    }
                }
                break;

            case 7: // intrareport above

                outerOperatorNode.setFunction(6);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "");
                }
                break;

            case 8: // intrareport below

                outerOperatorNode.setFunction(7);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "");
                }
                break;

            case 9: //MRPReportDesc

                outerOperatorNode.setFunction(40);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case 10: //IntraReportAsc

                outerOperatorNode.setFunction(41);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case 11: //MRPReportAsc

                outerOperatorNode.setFunction(42);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case 12://MRPReportAltRankDesc
                outerOperatorNode.setFunction(137);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;
        }
    }

    public static boolean isBranchQual(ExpressionNode expNode) {
        // The node type check comes second, and because && short-circuits, the casts in the tests
        // below only run on operator nodes. A null node throws.
        return expNode.getExpressionType() == EnumExpressionType.ExpressionTypeBranchQual
                && expNode.getNodeType() == EnumExpressionNodeType.NodeTypeOperator;
    }

    public static boolean isAndNode(ExpressionNode expNode) {
        // An AND node is a branch operator node whose function is 19. OR uses 20 and NOT uses 21.
        return isBranchQual(expNode) && ((OperatorNode) expNode).getFunction() == 19;
    }

    public static boolean isOrNode(ExpressionNode expNode) {
        return isBranchQual(expNode) && ((OperatorNode) expNode).getFunction() == 20;
    }

    public static boolean isNotNode(ExpressionNode expNode) {
        return isBranchQual(expNode) && ((OperatorNode) expNode).getFunction() == 21;
    }
}

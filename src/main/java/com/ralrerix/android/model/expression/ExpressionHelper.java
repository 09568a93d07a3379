package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.EnumDSSXMLFunction;
import com.ralrerix.android.model.EnumWebMRPFunction;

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
        // For example, DssXmlFunctionEqualEnhanced gives WebMRPFunctionEquals, and
        // DssXmlFunctionGreaterEqual with operand1 "-1" gives WebMRPFunctionExcludeBottom.
        switch (function) {
            case EnumDSSXMLFunction.DssXmlFunctionEquals:    /* For Above() when no operand */
            case EnumDSSXMLFunction.DssXmlFunctionEqualEnhanced:   /* For Above(,,) with operands */
                return EnumWebMRPFunction.WebMRPFunctionEquals;

            case EnumDSSXMLFunction.DssXmlFunctionNotEqual:   /* For Below() when no operand */
            case EnumDSSXMLFunction.DssXmlFunctionNotEqualEnhanced:  /* For Below(,,) with operand */
                return EnumWebMRPFunction.WebMRPFunctionDifferentFrom;

            case EnumDSSXMLFunction.DssXmlFunctionGreater:   /* For RankAsc() when no operand */
            case EnumDSSXMLFunction.DssXmlFunctionGreaterEqual:  /* For Rank() when no operand */
            case EnumDSSXMLFunction.DssXmlFunctionGreaterEqualEnhanced:  /* For RankAsc(,) with operand */
                // Rank functions resolve only when operand1 is exactly "0" or "-1". A null or any
                // other value falls through to 0.
                if (operand1 != null) {
                    if (operand1.equals("0")) {
                        return EnumWebMRPFunction.WebMRPFunctionExcludeTop;
                    } else if (operand1.equals("-1")) {
                        return EnumWebMRPFunction.WebMRPFunctionExcludeBottom;
                    }
                }
                break;

            case EnumDSSXMLFunction.DssXmlFunctionLess:  /* For RankDesc() when no operands */
            case EnumDSSXMLFunction.DssXmlFunctionLessEqual: /* For AltRank when no operands */
            case EnumDSSXMLFunction.DssXmlFunctionLessEqualEnhanced: /* For RankDesc(,) when with operands */
                // Same operand rule as the ascending rank group above, but it maps to Top or
                // Bottom instead of ExcludeTop or ExcludeBottom.
                if (operand1 != null) {
                    if (operand1.equals("0")) {
                        return EnumWebMRPFunction.WebMRPFunctionTop;
                    } else if (operand1.equals("-1")) {
                        return EnumWebMRPFunction.WebMRPFunctionBottom;
                    }
                }
                break;

            case EnumDSSXMLFunction.DssXmlFunctionBetween:  /* For PctRank() when no operand */
            case EnumDSSXMLFunction.DssXmlFunctionBetweenEnhanced:  /* For PctRank(,) when with operand */
                return EnumWebMRPFunction.WebMRPFunctionBetween;

            case EnumDSSXMLFunction.DssXmlFunctionBanding:
                return EnumWebMRPFunction.WebMRPFunctionBanding;

            case EnumDSSXMLFunction.DssXmlFunctionBandingC:
                return EnumWebMRPFunction.WebMRPFunctionBandingC;

            // Current and Previous share one MRP code, so Current cannot be told apart after the
            // mapping.
            case EnumDSSXMLFunction.DssXmlFunctionNotBetweenEnhanced:   /* For Current */
            case EnumDSSXMLFunction.DssXmlFunctionNotBetween:  /* For Previous */
                return EnumWebMRPFunction.WebMRPFunctionNotBetween;

            case EnumDSSXMLFunction.DssXmlFunctionBandingP:
                return EnumWebMRPFunction.WebMRPFunctionBandingP;

            case EnumDSSXMLFunction.DssXmlFunctionBandingM:
                return EnumWebMRPFunction.WebMRPFunctionBandingM;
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
        // An unknown code, including 0, leaves both nodes untouched. For the handled codes,
        // WebMRPFunctionTop to WebMRPFunctionBandingM, the outer node must not be null.
        switch (mrpFunction) {
            case EnumWebMRPFunction.WebMRPFunctionTop: // reporttitledesc

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionLessEqual);
                // Property writes are skipped when the map is null, but the outer function is
                // still changed.
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionBottom: // report desc

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionLessEqual);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "-1");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionBetween: //pct rank

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionBetween);
                // isAscendingRank matters only for WebMRPFunctionBetween and
                // WebMRPFunctionNotBetween. Ascending writes an empty string, and any other
                // direction writes "0".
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

            case EnumWebMRPFunction.WebMRPFunctionExcludeTop: // region

                // ExcludeTop and ExcludeBottom both end as DssXmlFunctionGreater. For example,
                // resolving DssXmlFunctionGreaterEqual with "0" gives ExcludeTop, which comes back
                // as DssXmlFunctionGreater and not DssXmlFunctionGreaterEqual.
                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionGreater);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionExcludeBottom: // regiontitle

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionGreater);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "-1");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionNotBetween: // intrareport prev
                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionNotBetween);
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

            case EnumWebMRPFunction.WebMRPFunctionEquals: // intrareport above

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionEquals);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionDifferentFrom: // intrareport below

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionNotEqual);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionBanding: //MRPReportDesc

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionBanding);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionBandingC: //IntraReportAsc

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionBandingC);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionBandingP: //MRPReportAsc

                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionBandingP);
                if (innerOperatorNode.getProperties() != null) {
                    innerOperatorNode.getProperties().put("4", "0");
                }
                break;

            case EnumWebMRPFunction.WebMRPFunctionBandingM://MRPReportAltRankDesc
                outerOperatorNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionBandingM);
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
        return isBranchQual(expNode) && ((OperatorNode) expNode).getFunction() == EnumDSSXMLFunction.DssXmlFunctionAnd;
    }

    public static boolean isOrNode(ExpressionNode expNode) {
        return isBranchQual(expNode) && ((OperatorNode) expNode).getFunction() == EnumDSSXMLFunction.DssXmlFunctionOr;
    }

    public static boolean isNotNode(ExpressionNode expNode) {
        return isBranchQual(expNode) && ((OperatorNode) expNode).getFunction() == EnumDSSXMLFunction.DssXmlFunctionNot;
    }
}

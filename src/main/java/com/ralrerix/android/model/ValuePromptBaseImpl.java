/*
 * Holds one value prompt's typed answer. It checks that answer against its data type's range and
 * the prompt's own min/max, converts numbers between input and output patterns, and writes the
 * answer as XML. populate loads the answer, data type and bounds from JSON and pushes them into
 * the ValueInputController. validateInput dispatches on valueType to the number, BigDecimal, char
 * or date-time validators, and buildAnswerXML serializes the answer through formatToOutputPattern.
 * All number parsing and formatting share one DecimalFormat in formatter, which
 * getDecimalFormatter re-patterns or replaces on every call. A caller must therefore finish with
 * the returned instance before asking for another pattern.
 */
package com.ralrerix.android.model;

import android.content.Context;
import android.graphics.Point;
import android.util.Xml;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.model.transaction.control.EnumDataTypeString;
import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.utils.DateTimeFormatter;
import com.ralrerix.android.utils.LocaleFormatter;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ValuePromptBaseImpl extends PromptImpl implements ValuePromptBase {

    /**
     * userAnswer is the value currently being edited; it is the one validated, checked by
     * hasAnswer and serialized.
     */
    protected String userAnswer;
    /**
     * modelAnswer is the answer loaded from JSON; synchronizeAnswerToController() copies it back
     * over userAnswer.
     */
    protected String modelAnswer;

    /**
     * Data type code of the prompt value.
     */
    protected int valueType;

    /**
     * parseDouble maps exactly these two strings to positive and negative infinity before clamping
     * them to the largest finite doubles.
     */
    public static String POSITIVE_INFINITY_SYMBOL = "\u221E";
    public static String NEGATIVE_INFINITY_SYMBOL = "-\u221E";

    /**
     * Created lazily by getDecimalFormatter, rebuilt by setLocaleId when the locale changes, and
     * replaced with a fresh locale instance whenever no pattern string applies.
     */
    protected DecimalFormat formatter;
    /**
     * 2^32 - 1 = 4294967295, the upper bound used for the unsigned data type.
     */
    protected static final long MAX_UNSIGNED_INT = 0xFFFFFFFFL;

    /**
     * These six patterns are used only when isNormalApp() is false; otherwise the LocaleFormatter
     * supplies the patterns and these fields are ignored.
     */
    private String numberInputPattern;
    private String numberOutputPattern;
    private String numberDisplayPattern;
    private String integerInputPattern;
    private String integerOutputPattern;
    private String integerDisplayPattern;

    /**
     * Created in the constructor; populate pushes the loaded answer and data type into it, and it
     * also serves as the child data controller.
     */
    protected ValueInputController mValueInputController;
    /**
     * Raw bound strings from JSON, where null means no bound. For char types they are length
     * limits, for numbers they are parsed with the number input pattern, and for dates they are
     * parsed by the DateTimeFormatter.
     */
    protected String maxStr = null;
    protected String minStr = null;

    /**
     * Obtained lazily from LocaleFormatter.getInstance() in getLocaleFormatter and reloaded for
     * the current locale on every use.
     */
    protected LocaleFormatter localeFormatter;

    /**
     * Selects which of the six integer or number patterns getDecimalFormatter applies to the
     * shared formatter.
     */
    protected enum EnumPatternType {
        EnumPatternTypeIntegerInput, EnumPatternTypeIntegerOutput, EnumPatternTypeIntegerDisplay, EnumPatternTypeNumberInput, EnumPatternTypeNumberOutput, EnumPatternTypeNumberDisplay
    }

    public ValuePromptBaseImpl() {
        super();
        mValueInputController = new ValueInputController();
    }

    @Override
    public void populate(JSONObject src) {
        if (src != null) {
            String s = src.toString();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("newVaue", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The base prompt fields are populated first; the answer, data type and bounds below
            // are specific to value prompts.
            super.populate(src);

            if (src.has("ans")) {
                // The answer object's "text" seeds both the loaded answer and the editable answer,
                // so the two start equal and the controller shows the same value.
                modelAnswer = userAnswer = src.optJSONObject("ans").optString("text");
                mValueInputController.setValue(modelAnswer);
            }

            // optInt yields 0 when "datatp" is absent, and that 0 then drives every valueType
            // switch in this class.
            valueType = src.optInt("datatp");
            if (mValueInputController != null) {
                mValueInputController.setDataType(valueType);
            }

            // min and max are only overwritten when their keys are present, so absent keys keep
            // any earlier values, which start as null.
            if (src.has("max"))
                maxStr = src.optString("max");
            if (src.has("min"))
                minStr = src.optString("min");
        }
    }

    @Override
    void buildAnswerXML() {
        try {

            /*
             * The XML declaration written by the serializer; it is stripped
             * from the answer XML
             */
            final String kStandardXmlHeader = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>";

            final String kUTF8 = "UTF-8";
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument(kUTF8, true);
            serializer.startTag("", "pa");
            serializer.attribute("", "pt", dssPromptType + "");
            serializer.attribute("", "did", location.did);
            serializer.attribute("", "tp", location.type + "");
            serializer.attribute("", "pin", location.pin + "");
            // formatToOutputPattern runs before the null check below; it returns null for a null
            // or empty answer, a non-numeric type, identical patterns or an input that does not
            // parse completely. In each of those cases the raw answer is written instead.
            String answerToOutputPattern = formatToOutputPattern(userAnswer );
            if (userAnswer == null)
                userAnswer = "";
            if (answerToOutputPattern == null) {
                answerToOutputPattern = userAnswer;
            }
            serializer.text(answerToOutputPattern);
            serializer.endTag("", "pa");

            serializer.endDocument();
            answerXml = writer.toString();
            // Cutting exactly the header's length assumes the serializer emitted that header
            // verbatim at the start of the output.
            answerXml = answerXml.substring(kStandardXmlHeader.length());
        } catch (Exception ex) {
            // Any serializer failure is printed and not rethrown.
            ex.printStackTrace();
        }
    }

    @Override
    public String getAnswer() {
        return userAnswer;
    }

    @Override
    public int getValueType() {
        return valueType;
    }

    @Override
    public DynamicListDataItem.DisplayStyle getStyle() {
        // With no DisplayStyle property the result stays Unsupported for every data type, Date
        // included.
        String displayStyle = getPromptPropertyValue("DisplayStyle");
        DynamicListDataItem.DisplayStyle result=DynamicListDataItem.DisplayStyle.Unsupported;
        if (displayStyle != null) {
            switch (valueType) {
                // Double maps each known style name to a control, with "Stepper" and "Wheel" both
                // giving Stepper; any other name stays Unsupported.
                case EnumDataType.DssDataTypeDouble:
                    if (displayStyle.equals("Slider"))
                        result=DynamicListDataItem.DisplayStyle.Slider;
                    else if (displayStyle.equals("Switch"))
                        result=DynamicListDataItem.DisplayStyle.Switch;
                    else if (displayStyle.equals("Stepper") || displayStyle.equals("Wheel"))
                        result=DynamicListDataItem.DisplayStyle.Stepper;
                    else if (displayStyle.equals("Barcode"))
                        result=DynamicListDataItem.DisplayStyle.Barcode;
                    else if (displayStyle.equals("Text box"))
                        result=DynamicListDataItem.DisplayStyle.TextBox;
                    else if(displayStyle.equals("GeoLocation")){
                  		result=DynamicListDataItem.DisplayStyle.Geolocation;
                  	}
                    break;
                case EnumDataType.DssDataTypeChar:
                // Char and BigDecimal accept only "Barcode" and "Text box"; any other name stays
                // Unsupported.
                case EnumDataType.DssDataTypeBigDecimal:
                    if (displayStyle.equals("Barcode"))
                        result=DynamicListDataItem.DisplayStyle.Barcode;
                    else if (displayStyle.equals("Text box"))
                        result=DynamicListDataItem.DisplayStyle.TextBox;
                 
                    break;
                case EnumDataType.DssDataTypeDate:
                    // Date always gets a Calendar, whatever the property says.
                    result=DynamicListDataItem.DisplayStyle.Calendar;
                    break;
                default:
                    // Every other type, including VarChar, NChar and the integer types, falls back
                    // to a text box.
                    result=DynamicListDataItem.DisplayStyle.TextBox;
                    break;
            }
        }
        return result;
    }

    @Override
    public ValueInputController getValueInputController() {
        return mValueInputController;
    }

    public void setValueInputController(
            ValueInputController iValueInputController) {
        mValueInputController = iValueInputController;
    }

    @Override
    public boolean hasAnswer() {
        // True when the inherited hasAnswer flag is set or when the edited answer is non-empty.
        return hasAnswer
                || (userAnswer != null && userAnswer.length() > 0);
    }

    @Override
    public boolean isAnswerValid() {
        // Runs the full validation on the edited answer, so the required-check, the type range and
        // the prompt bounds all apply.
        Prompt.ValuePromptValidateResult validateResult = validateInput(userAnswer);
        return validateResult.valid;
    }

    @Override
    public String getAnswerInvalidMessage(Context context) {
        return "Invalid value input";
    }

    @Override
    public DynamicListChildDataController<?> getChildDataController() {
        return mValueInputController;
    }

    @Override
    public String getMinString() {
        return minStr;
    }

    @Override
    public String getMaxString() {
        return maxStr;
    }

    @Override
    public void synchronizeAnswerToController() {
        if (mValueInputController != null) {
            // Both the controller and the edited answer are reset to the loaded answer, discarding
            // edits; nothing happens when the controller is null.
            mValueInputController.setValue(modelAnswer);
            userAnswer = modelAnswer;
        }
    }

    @Override
    public void synchronizeAnswerToController(int showType) {
        if (mValueInputController != null) {
            // Neither branch changes userAnswer; default selection shows the loaded answer,
            // previous selection shows the edited one, and any other showType does nothing.
            if (showType == DocumentFragment.ALWAYS_SHOW_DEFAULT_SELECTION) {
                mValueInputController.setValue(modelAnswer);
            } else if (showType == DocumentFragment.ALWAYS_SHOW_PREVIOUS_SELECTION) {
                mValueInputController.setValue(userAnswer);
            }

        }
    }

    @Override
    public Prompt.ValuePromptValidateResult validateInput(String str) {

        // The result starts with the prompt's bounds; each validator below builds and returns its
        // own result.
        Prompt.ValuePromptValidateResult validationResult = new Prompt.ValuePromptValidateResult(
                minStr, maxStr);

        // A missing answer on a required prompt returns at once with EnumNoAnswerInRequired, and
        // dataTypeString is left unset on this path only.
        if ((str == null || str.length() == 0) && isRequired()) {
            validationResult.valid = false;
            validationResult.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumNoAnswerInRequired;
        } else {

            // A null answer on an optional prompt skips the type checks, and the result keeps its
            // initial state.
            if (str != null) {
                /*
                 * Validate the input against the range of its data type and
                 * the min-max range defined for the prompt
                 */
                switch (getValueType()) {
                    // Integer and Long are both checked against the 32-bit int range, as integers
                    // with no fractional part allowed.
                    case EnumDataType.DssDataTypeInteger:
                    case EnumDataType.DssDataTypeLong:
                        validationResult = validateNumber(str,
                                Integer.MIN_VALUE, Integer.MAX_VALUE, true,
                                false);
                        break;
                    case EnumDataType.DssDataTypeUnsigned:
                        // Unsigned is checked against 0 to 4294967295, so "-1" is reported below
                        // the type minimum.
                        validationResult = validateNumber(str, 0L,
                                MAX_UNSIGNED_INT, true, false);
                        break;
                    case EnumDataType.DssDataTypeNumeric:
                    case EnumDataType.DssDataTypeDecimal:
                    case EnumDataType.DssDataTypeDouble:
                        // These types parse with BigDecimal enabled, so a value past
                        // Double.MAX_VALUE compares exactly instead of overflowing to infinity.
                        validationResult = validateNumber(str,
                                -Double.MAX_VALUE, Double.MAX_VALUE, false,
                                true);
                        break;
                    case EnumDataType.DssDataTypeReal:
                    case EnumDataType.DssDataTypeFloat:
                        // Float range check with plain parsing, so the value is compared as a
                        // double against the float bounds.
                        validationResult = validateNumber(str,
                                -Float.MAX_VALUE, Float.MAX_VALUE, false,
                                false);
                        break;
                    case EnumDataType.DssDataTypeInt64:
                        // Int64 is an integer type but is parsed as BigDecimal so values past
                        // the long range are not wrapped. For example, "9223372036854775808"
                        // compares greater than Long.MAX_VALUE and is rejected.
                        validationResult = validateNumber(str, Long.MIN_VALUE,
                                Long.MAX_VALUE, true, true);
                        break;
                    case EnumDataType.DssDataTypeBigDecimal:
                        validationResult = validateBigDecimal(str);
                        break;
                    case EnumDataType.DssDataTypeShort:
                        // For example, "40000" parses to 40000, which exceeds 32767 and gives
                        // EnumGreaterThanDataTypeMaxValue.
                        validationResult = validateNumber(str, Short.MIN_VALUE,
                                Short.MAX_VALUE, true, false);
                        break;
                    case EnumDataType.DssDataTypeChar:
                    case EnumDataType.DssDataTypeVarChar:
                    case EnumDataType.DssDataTypeLongVarChar:
                    case EnumDataType.DssDataTypeNChar:
                    case EnumDataType.DssDataTypeNVarChar:
                        // For character types, minStr and maxStr are length bounds rather than
                        // value bounds.
                        validationResult = validateChar(str);
                        break;
                    case EnumDataType.DssDataTypeDate:
                    case EnumDataType.DssDataTypeTime:
                    case EnumDataType.DssDataTypeTimeStamp:
                        validationResult = validateDateTime(str);
                        break;
                    // An unlisted type, such as a type code of 0 when "datatp" was absent, is
                    // accepted as it stands.
                    default:
                        // leave validationResult unchanged
                        break;
                }
            }
            // We still need to fill type string for any valid or invalid
            // input
            validationResult.dataTypeString = EnumDataTypeString
                    .getDataTypeStringByType(this.getValueType());
        }
        return validationResult;
    }

    /**
     * Checks only the answer's length, not its content. Example: with minStr "3", "ab" has length
     * 2 < 3 and gives EnumLessThanDefinedMinValue.
     */
    public Prompt.ValuePromptValidateResult validateChar(String str) {
        Prompt.ValuePromptValidateResult result = new Prompt.ValuePromptValidateResult(minStr, maxStr);
        result.isChar = true;
        if (str != null) {
            int currentLength = str.length();

            // The bounds are read with the integer input pattern, so a bound like "5" becomes the
            // long 5.
            DecimalFormat parser = getDecimalFormatter(EnumPatternType.EnumPatternTypeIntegerInput);
            boolean valid = true;
            // Compare the input length with the min and max length settings
            try {
                if (minStr != null) {
                    long min = parser.parse(minStr).longValue();
                    if (currentLength < min) {
                        valid = false;
                        // The input is shorter than the min length
                        result.valid = valid;
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumLessThanDefinedMinValue;
                    }
                }
                // The max length is only checked when the min check passed, so at most one reason
                // is recorded.
                if (valid && maxStr != null) {
                    long max = parser.parse(maxStr).longValue();
                    if (currentLength > max) {
                        valid = false;
                        // The input is longer than the max length
                        result.valid = valid;
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumGreaterThanDefinedMaxValue;
                    }
                }
            } catch (ParseException e) {
                // A bound that does not parse is printed and leaves the result as set so far; a
                // failed min parse also skips the max check.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * isIntegerType makes the checks compare longs and reject fractions; isDouble turns on
     * BigDecimal parsing in parseNumber. Both type bounds are inclusive.
     */
    public Prompt.ValuePromptValidateResult validateNumber(String str,
            Number minValueInDataType, Number maxValueInDataType,
            boolean isIntegerType, boolean isDouble) {

        Prompt.ValuePromptValidateResult result = new Prompt.ValuePromptValidateResult(minStr, maxStr);

        // A null or empty string returns the initial result untouched.
        if (str != null && str.length() > 0) {
            ParsePosition parsePosition = new ParsePosition(0);
            // parseNumber advances parsePosition past the consumed characters, and that position
            // is how trailing text is detected below.
            Number retVal = parseNumber(str, parsePosition, isDouble);

            // For example, "1.5" gives 1.5 % 1 = 0.5, so hasDecimal is true, while "2.0" gives 0
            // and is treated as whole.
            boolean hasDecimal = (retVal != null) ? (retVal.doubleValue()
                    % 1 != 0) : false;

            // when parsepositon's index is not the end of parsed string
            // it is invalid
            boolean outOfTypeMinimumValue = false;
            // Range checks run only when the entire string was consumed, because a partial parse
            // is reported as an invalid number instead.
            if (retVal != null
                    && parsePosition.getIndex() == str.length()) {
                if (isDouble && retVal instanceof BigDecimal) {
                    // parseNumber turns on BigDecimal parsing when isDouble is true, but infinity and NaN still come back as Double.
                    BigDecimal retBigDecimal = (BigDecimal) retVal;
                    if (minValueInDataType != null) {
                        // The type bound is turned into an exact BigDecimal so the comparison does
                        // not pass through double rounding of the parsed value.
                        BigDecimal minBigDecimalValue = new BigDecimal(
                                isIntegerType ? minValueInDataType.longValue()
                                        : minValueInDataType
                                        .doubleValue());
                        outOfTypeMinimumValue = (retBigDecimal
                                .compareTo(minBigDecimalValue) < 0);
                    }
                } else {
                    if (minValueInDataType != null) {
                        if (isIntegerType) {
                            // Non-BigDecimal results compare by longValue for integer types.
                            // Example: for Integer, "3000000000" parses to 3000000000, which
                            // exceeds 2147483647.
                            outOfTypeMinimumValue = retVal.longValue() < minValueInDataType
                                    .longValue();
                        } else {
                            outOfTypeMinimumValue = retVal.doubleValue() < minValueInDataType
                                    .doubleValue();
                        }
                    }
                }
            }

            boolean outOfTypeMaximumValue = false;
            // The max check is skipped once the min check fails, so both flags are never true
            // together.
            if (!outOfTypeMinimumValue) {
                if (retVal != null
                        && parsePosition.getIndex() == str.length()) {
                    if (isDouble && retVal instanceof BigDecimal) {
                        BigDecimal retBigDecimal = (BigDecimal) retVal;
                        if (maxValueInDataType != null) {
                            BigDecimal maxBigDecimalValue = new BigDecimal(
                                    isIntegerType ? maxValueInDataType
                                            .longValue()
                                            : maxValueInDataType
                                            .doubleValue());
                            outOfTypeMaximumValue = (retBigDecimal
                                    .compareTo(maxBigDecimalValue) > 0);
                        }
                    } else {
                        if (maxValueInDataType != null) {
                            if (isIntegerType) {
                                outOfTypeMaximumValue = retVal.longValue() > maxValueInDataType
                                        .longValue();
                            } else {
                                outOfTypeMaximumValue = retVal.doubleValue() > maxValueInDataType
                                        .doubleValue();
                            }
                        }
                    }
                }
            }

            // Failure covers no parse at all, trailing characters, a fraction in an integer type,
            // or either type bound being crossed.
            if (retVal == null
                    || parsePosition.getIndex() != str.length()
                    || (isIntegerType && hasDecimal)
                    || outOfTypeMinimumValue
                    || outOfTypeMaximumValue
            ) {
                result.valid = false;
                // On a full parse the reason is picked in the order type min, type max, then
                // decimal-in-integer. Otherwise, as with "12abc" stopping at index 2 of 5, the
                // reason is EnumInvalidNumber.
                if (retVal != null
                        && parsePosition.getIndex() == str.length()) {
                    if (outOfTypeMinimumValue) {
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumLessThanDataTypeMinValue;
                    } else if (outOfTypeMaximumValue) {
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumGreaterThanDataTypeMaxValue;
                    } else if (isIntegerType && hasDecimal) {
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumDecimalInInteger;
                    }
                } else {
                    result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumInvalidNumber;
                }
            } else {
                // Only values inside the type range are checked against the prompt's own min and
                // max; validateMinMaxValue records the reason and the valid flag itself.
                if (!validateMinMaxValue(retVal, isIntegerType, result)) {
                    // If the user input is not in the range described by VP
                    // settings return false, if not, return true.
                    result.valid = false;
                }
            }
        }
        return result;
    }

    /**
     * BigDecimal has no data type range, only the prompt's min and max. castSucces separates a
     * failure in the first parse or cast, reported as EnumException, from a failure parsing minStr
     * or maxStr, which is swallowed and leaves result as set so far.
     */
    public Prompt.ValuePromptValidateResult validateBigDecimal(String str) {

        Prompt.ValuePromptValidateResult result = new Prompt.ValuePromptValidateResult(minStr, maxStr);

        if (str != null && str.length() > 0) {
            // The number input pattern is used, with BigDecimal parsing so no precision is lost in
            // the comparisons.
            DecimalFormat parser = getDecimalFormatter(EnumPatternType.EnumPatternTypeNumberInput);
            parser.setParseBigDecimal(true);

            boolean valid = true;
            boolean castSucces = false;
            try {
                ParsePosition parsePosition = new ParsePosition(0);
                // Parsing with a position does not throw on bad text; it returns null and leaves
                // the index at 0, which falls through to EnumInvalidNumber below.
                BigDecimal parseValue = (BigDecimal) parser.parse(str,
                        parsePosition);
                // When come to here, then the parsing of
                // Big decimal succeed
                castSucces = true;
                // when parsepositon's index is not the end of parsed string
                // it is invalid
                if (parseValue != null
                        && parsePosition.getIndex() == str.length()) {
                    // Both bounds are inclusive and compared exactly with compareTo, so "1.50"
                    // against a min of "1.5" passes.
                    if (minStr != null) {
                        BigDecimal minValue = (BigDecimal) parser
                                .parse(minStr);
                        valid = parseValue.compareTo(minValue) >= 0;
                        if (!valid) {
                            result.valid = valid;
                            result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumLessThanDefinedMinValue;
                        }
                    }
                    if (valid && maxStr != null) {
                        BigDecimal maxValue = (BigDecimal) parser
                                .parse(maxStr);
                        valid = parseValue.compareTo(maxValue) <= 0;
                        if (!valid) {
                            result.valid = valid;
                            result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumGreaterThanDefinedMaxValue;
                        }
                    }
                } else {
                    result.valid = false;
                    result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumInvalidNumber;
                }
            } catch (Exception e) {
                if (!castSucces) {
                    result.valid = false;
                    result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumException;
                    result.exceptionString = e.toString();
                }
            }
        }
        return result;
    }

    public Prompt.ValuePromptValidateResult validateDateTime(String str) {

        Prompt.ValuePromptValidateResult result = new Prompt.ValuePromptValidateResult(minStr, maxStr);

        // A null or empty string returns the initial result, which the prompt bounds do not
        // affect.
        if (str != null && !str.isEmpty()) {
            LocaleFormatter localeFormatter = getLocaleFormatter();
            DateTimeFormatter dateTimeFormatter = localeFormatter.getDateTimeFormatter();
            // Input is parsed as a combined date-time into milliseconds, and INVALID_MILLISECOND
            // marks a parse failure.
            long dataTimeInMillisecond = dateTimeFormatter.parse(str, DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
            if (dataTimeInMillisecond == DateTimeFormatter.INVALID_MILLISECOND) {
                result.valid = false;
                result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumInvalidDateTime;
            } else {
                // valid
                // continue to validate min max

                if (minStr != null && !minStr.isEmpty()) {
                    // A min bound that does not parse is ignored rather than failing the answer;
                    // the bound is inclusive, so an equal time passes.
                    long minDataTimeMillisecond = dateTimeFormatter.parse(minStr, DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
                    if (minDataTimeMillisecond != DateTimeFormatter.INVALID_MILLISECOND &&
                            dataTimeInMillisecond < minDataTimeMillisecond) {
                        result.valid = false;
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumLessThanDefinedMinValue;
                        // Returns early so the max check cannot overwrite the min reason.
                        return result;
                    }
                }

                if (maxStr != null && !maxStr.isEmpty()) {
                    // As with the min, an unparseable max is skipped and an equal time passes.
                    long maxDataTimeMillisecond = dateTimeFormatter.parse(maxStr, DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
                    if (maxDataTimeMillisecond != DateTimeFormatter.INVALID_MILLISECOND &&
                            dataTimeInMillisecond > maxDataTimeMillisecond) {
                        result.valid = false;
                        result.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumGreaterThanDefinedMaxValue;

                    }
                }
            }
        }
        return result;
    }

    @Override
    public Number parseNumber(String str, ParsePosition pos, boolean isDouble) {
        Number result = null;
        if (str != null && str.length() > 0 && pos != null) {
            DecimalFormat parser = getDecimalFormatter(EnumPatternType.EnumPatternTypeNumberInput);

            if (isDouble) {
                // This sets the flag on the shared formatter, so with isDouble the result is a
                // BigDecimal, apart from infinity or NaN, which come back as Double.
                parser.setParseBigDecimal(true);
            }
            result = parser.parse(str, pos);
        }

        return result;
    }

    public String formatToOutputPattern(String str) {

        String ret = null;

        if (str != null && str.length() > 0) {

            String inputPattern;
            String outputPattern;

            // Both patterns come from the LocaleFormatter's number pattern in the running app, and
            // from the setter fields otherwise.
            if (isNormalApp()) {
                LocaleFormatter localeFormatter = getLocaleFormatter();
                LocaleFormatter.SimpleFormatPattern simpleFormatPattern = localeFormatter.getNumberPattern();
                inputPattern = simpleFormatPattern.inputPattern;
                outputPattern = simpleFormatPattern.outputPattern;
            } else {
                inputPattern = numberInputPattern;
                outputPattern = numberOutputPattern;
            }

            switch (getValueType()) {
                // Integer-like types are formatted from a long, so a fractional input is
                // truncated. Example: "1,234.5" becomes 1234 before formatting.
                case EnumDataType.DssDataTypeInteger:
                case EnumDataType.DssDataTypeLong:
                    ret = formatNumber(str, inputPattern, outputPattern, true);
                    break;
                case EnumDataType.DssDataTypeUnsigned:
                    ret = formatNumber(str, inputPattern, outputPattern, true);
                    break;
                case EnumDataType.DssDataTypeNumeric:
                case EnumDataType.DssDataTypeDecimal:
                case EnumDataType.DssDataTypeDouble:
                    ret = formatNumber(str, inputPattern, outputPattern, false);
                    break;
                case EnumDataType.DssDataTypeReal:
                case EnumDataType.DssDataTypeFloat:
                    ret = formatNumber(str, inputPattern, outputPattern, false);
                    break;
                case EnumDataType.DssDataTypeBigDecimal:
                    // BigDecimal keeps every digit instead of passing through a double.
                    ret = formatBigDecimal(str, inputPattern, outputPattern);
                    break;
                case EnumDataType.DssDataTypeInt64:
                    ret = formatNumber(str, inputPattern, outputPattern, true);
                    break;
                case EnumDataType.DssDataTypeShort:
                    ret = formatNumber(str, inputPattern, outputPattern, true);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    @Override
    public String formatToDisplayPattern(Number n) {
        return formatToPattern(n, EnumPatternType.EnumPatternTypeNumberDisplay);
    }

    @Override
    public String formatToInputPattern(Number n) {
        return formatToPattern(n, EnumPatternType.EnumPatternTypeNumberInput);
    }

    /**
     * Formats with the shared formatter after applying the chosen pattern; a null number gives
     * null.
     */
    private String formatToPattern(Number n, EnumPatternType pattern) {
        String result = null;
        if (n != null) {
            DecimalFormat decimalFormatter = getDecimalFormatter(pattern);
            result = decimalFormatter.format(n);
        }
        return result;
    }

    @Override
    public String formatDoubleToDisplayPattern(Double d, String pattern) {
        String ret;
        // An empty custom pattern falls back to the prompt's number display pattern.
        if (pattern == null || pattern.length() == 0) {
            ret = formatToDisplayPattern(d);
        } else {
            DecimalFormat displayDecimalFormat = null;
            if (pattern != null && pattern.length() > 0) {
                try {
                    // HALF_UP rounding applies to custom patterns only. Example: pattern "0.0"
                    // formats 2.25 as 2.3, with the default locale's decimal separator.
                    displayDecimalFormat = new DecimalFormat(pattern);
                    displayDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                } catch (IllegalArgumentException ex) {
                    // A pattern DecimalFormat rejects falls back to the display pattern instead of
                    // failing.
                    displayDecimalFormat = null;
                }
            }

            if (displayDecimalFormat == null) {
                ret = formatToDisplayPattern(d);
            } else {
                ret = displayDecimalFormat.format(d);
            }
        }

        return ret;
    }

    @Override
    public Double parseDouble(String doubleDisplay) {
        Double retValue = null;
        if (doubleDisplay != null) {
            if (doubleDisplay.equals(POSITIVE_INFINITY_SYMBOL)) {
                retValue = Double.POSITIVE_INFINITY;
            } else if (doubleDisplay.equals(NEGATIVE_INFINITY_SYMBOL)) {
                retValue = Double.NEGATIVE_INFINITY;
            } else {
                ParsePosition p = new ParsePosition(0);
                // Parsed without BigDecimal, and accepted only when the whole string was consumed.
                Number number = parseNumber(doubleDisplay, p, false);
                if (number != null
                        && p.getIndex() == doubleDisplay.length()) {
                    retValue = number.doubleValue();
                } else {
                    retValue = 0d;
                }
            }
            // Any infinite result, whether from the symbols or from the parser, is clamped to plus
            // or minus Double.MAX_VALUE, so a real infinity is never returned.
            if (Double.isInfinite(retValue)) {
                if (Math.signum(retValue) > 0) {
                    retValue = Double.MAX_VALUE;
                } else {
                    retValue = -Double.MAX_VALUE;
                }
            }
        }

        return retValue;
    }

    @Override
    public Point getCharLengthLimit() {
        Point result = new Point(0, Integer.MAX_VALUE);
        if (isCharType()) {
            DecimalFormat parser = getDecimalFormatter(EnumPatternType.EnumPatternTypeIntegerInput);
            try {
                // Read the min and max length settings
                if (minStr != null) {
                    // If minStr does not parse, the exception skips reading maxStr, so y keeps its
                    // default.
                    result.x = parser.parse(minStr).intValue();
                }
                if (maxStr != null) {
                    result.y = parser.parse(maxStr).intValue();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean isCharType() {
        switch (getValueType()) {
            case EnumDataType.DssDataTypeChar:
            case EnumDataType.DssDataTypeVarChar:
            case EnumDataType.DssDataTypeLongVarChar:
            case EnumDataType.DssDataTypeNChar:
            case EnumDataType.DssDataTypeNVarChar:
                return true;
            default:
                break;
        }
        return false;
    }

    /***************
     * Formatter
     ***************************/
    public void setLocaleId(int id) {

        // The formatter is rebuilt only when the id changes. The new instance carries no pattern
        // until the next getDecimalFormatter call applies one.
        if (id != locale) {
            locale = id;
            formatter = (DecimalFormat) NumberFormat
                    .getInstance(LocaleFormatter.getLocaleById(locale));
        }
    }

    /**
     * These setters store patterns that matter only when isNormalApp() is false.
     */
    public void setNumberInputPattern(String pattern) {
        numberInputPattern = pattern;
    }

    public void setNumberOutputPattern(String pattern) {
        numberOutputPattern = pattern;
    }

    public void setNumberDisplayPattern(String pattern) {
        numberDisplayPattern = pattern;
    }

    public void setIntegerInputPattern(String pattern) {
        integerInputPattern = pattern;
    }

    public void setIntegerOutputPattern(String pattern) {
        integerOutputPattern = pattern;
    }

    public void setIntegerDisplayPattern(String pattern) {
        integerDisplayPattern = pattern;
    }

    private LocaleFormatter getLocaleFormatter() {
        // The shared LocaleFormatter instance is kept, but its locale info is reloaded on every
        // call, so it always reflects the current getLocale().
        if (localeFormatter == null) {
            localeFormatter = LocaleFormatter.getInstance();
        }

        localeFormatter.loadLocaleInfo(getLocale(), MstrApplication.getInstance().getBaseContext());

        return localeFormatter;
    }

    // Returns the shared formatter with the pattern of the given type applied
    private DecimalFormat getDecimalFormatter(EnumPatternType pattern) {
        // The shared formatter is created on first use for the prompt's locale.
        if (formatter == null) {
            formatter = (DecimalFormat) NumberFormat
                    .getInstance(LocaleFormatter.getLocaleById(getLocale()));
        }

        String patternString = null;
        // In the running app the pattern comes from the locale's integer or number pattern set;
        // otherwise it comes from the setter fields.
        if (pattern != null && isNormalApp()) {
            LocaleFormatter localeFormatter = getLocaleFormatter();
            switch (pattern) {
                case EnumPatternTypeIntegerInput:
                    patternString = localeFormatter.getIntegerPattern().inputPattern;
                    break;
                case EnumPatternTypeIntegerOutput:
                    patternString = localeFormatter.getIntegerPattern().outputPattern;
                    break;
                case EnumPatternTypeIntegerDisplay:
                    patternString = localeFormatter.getIntegerPattern().displayPattern;
                    break;
                case EnumPatternTypeNumberInput:
                    patternString = localeFormatter.getNumberPattern().inputPattern;
                    break;
                case EnumPatternTypeNumberOutput:
                    patternString = localeFormatter.getNumberPattern().outputPattern;
                    break;
                case EnumPatternTypeNumberDisplay:
                    patternString = localeFormatter.getNumberPattern().displayPattern;
                    break;

            }
        } else if (pattern != null) {
            switch (pattern) {
                case EnumPatternTypeIntegerInput:
                    patternString = integerInputPattern;
                    break;
                case EnumPatternTypeIntegerOutput:
                    patternString = integerOutputPattern;
                    break;
                case EnumPatternTypeIntegerDisplay:
                    patternString = integerDisplayPattern;
                    break;
                case EnumPatternTypeNumberInput:
                    patternString = numberInputPattern;
                    break;
                case EnumPatternTypeNumberOutput:
                    patternString = numberOutputPattern;
                    break;
                case EnumPatternTypeNumberDisplay:
                    patternString = numberDisplayPattern;
                    break;

            }
        }

        // With a pattern, the shared instance is re-patterned in place. Without one, including a
        // null pattern type, it is replaced by a fresh locale default. That drops any earlier
        // pattern and BigDecimal parsing flag.
        if (patternString != null) {
            applyPattern(formatter,patternString);
        } else {
            formatter = (DecimalFormat) NumberFormat
                    .getInstance(LocaleFormatter.getLocaleById(getLocale()));
        }

        return formatter;
    }

    /**
     * Checks a number already inside its type range against the prompt's inclusive bounds, and
     * writes valid and the reason into validationResult when it is non-null.
     */
    private boolean validateMinMaxValue(Number number, boolean isInteger, Prompt.ValuePromptValidateResult validationResult) {
        boolean result = true;
        // Bounds are parsed with the number input pattern, the same pattern used to parse the
        // value.
        DecimalFormat parser = getDecimalFormatter(EnumPatternType.EnumPatternTypeNumberInput);

        try {
            if (minStr != null) {
                Number min = parser.parse(minStr);
                if (isInteger) {
                    // Integer types compare as longs. Example: with minStr "10", a value of 7
                    // fails because 7 < 10, giving EnumLessThanDefinedMinValue.
                    result = number.longValue() >= min.longValue();
                } else {
                    result = number.doubleValue() >= min.doubleValue();
                }
                if (!result && validationResult != null) {
                    // The value is below the defined min
                    validationResult.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumLessThanDefinedMinValue;
                }
            }

            // The max is checked only when the min passed, so the reason names the first bound
            // crossed.
            if (result && maxStr != null) {
                Number max = parser.parse(maxStr);
                if (isInteger) {
                    result = number.longValue() <= max.longValue();
                } else {
                    result = number.doubleValue() <= max.doubleValue();
                }
                if (!result && validationResult != null) {
                    // The value is above the defined max
                    validationResult.invalidateReason = Prompt.EnumValuePromptInvalidReason.EnumGreaterThanDefinedMaxValue;
                }
            }
        } catch (ParseException e) {
            // An unparseable bound is printed and the comparison result so far stands.
            e.printStackTrace();
        }
        if (validationResult != null) {
            validationResult.valid = result;
        }
        return result;
    }

    private String formatNumber(String str, String from, String to,
            boolean isInteger) {
        String ret = null;

        // Returns null without parsing when the patterns are both null or equal, and the caller
        // then uses the raw string.
        boolean bothNullFormat = (from == null && to == null);
        boolean sameFormat = (from != null && to != null && from.equals(to));

        // Skip formatting when input and output patterns are the same
        if (str != null && str.length() > 0
                && !(bothNullFormat || sameFormat)) {

            // A null pattern type yields a freshly reset locale formatter, so no earlier pattern
            // leaks into this parse.
            DecimalFormat parser = getDecimalFormatter(null);

            // A null or empty from-pattern leaves the locale default in place for parsing.
            applyPattern(parser,from);
            ParsePosition p = new ParsePosition(0);
            Number number = parser.parse(str, p);
            // Nothing is returned unless the whole string parsed; a failed parse stops at index 0
            // and never reaches number.longValue().
            if (p.getIndex() == str.length()) {
                // If the to-pattern is null or empty, the from-pattern stays applied and is used
                // for output.
                applyPattern(parser,to);
                if (isInteger) {
                    ret = parser.format(number.longValue());
                } else {
                    ret = parser.format(number.doubleValue());
                }
            }
        }
        return ret;
    }

    private String formatBigDecimal(String str, String from, String to) {
        String ret = null;

        boolean bothNullFormat = (from == null && to == null);
        boolean sameFormat = (from != null && to != null && from.equals(to));

        // Skip formatting when input and output patterns are the same
        if (str != null && str.length() > 0
                && !(bothNullFormat || sameFormat)) {

            DecimalFormat parser = getDecimalFormatter(null);

            applyPattern(parser,from);
            // BigDecimal parsing keeps every digit between parse and format.
            parser.setParseBigDecimal(true);
            ParsePosition p = new ParsePosition(0);
            BigDecimal number = (BigDecimal) parser.parse(str, p);
            if (p.getIndex() == str.length()) {
                applyPattern(parser,to);
                ret = parser.format(number);
            }
        }
        return ret;
    }

    private boolean isNormalApp(){
        // True only when the application singleton and its base context exist; this decides
        // whether patterns come from the LocaleFormatter or from the setter fields.
        return MstrApplication.getInstance() !=null
                && MstrApplication.getInstance().getBaseContext() !=null;
    }

    private void applyPattern(DecimalFormat format,String pattern){
        // A null or empty pattern leaves the formatter unchanged.
        if (format != null && pattern != null && !pattern.isEmpty()){
            if (isNormalApp()){
                try {
                    // A standard pattern is tried first; if it is rejected, the pattern is retried
                    // as localized, with the locale's own separator symbols.
                    format.applyPattern(pattern);
                }catch (IllegalArgumentException e){
                    format.applyLocalizedPattern(pattern);
                }
            }else{
                // Outside the running app, patterns are always treated as localized.
                format.applyLocalizedPattern(pattern);
            }
        }
    }
}

/*
 * Displays an HTML container node of a document in a web view, either by loading the node's value
 * as a URL or by wrapping it as HTML text styled from the node's format. createViewer builds the
 * HTMLViewer, may wrap it in a drop-shadow container and then in a viz container, and calls
 * resetViewerLayout, which loads the content and sizes and positions each layer; rotation repeats
 * that layout. The static helpers rewrite HTML text tag by tag: findAHeader locates the next
 * opening tag in a buffer, and resolveSize and resolveServerBasedURL splice rescaled width/height
 * values and server-prefixed src URLs back into that buffer.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.RWHTMLContainerDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWValueObject;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.FieldGroupShadowContainer;
import com.ralrerix.android.ui.view.HTMLViewer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.TextFontUtils;

import org.json.JSONObject;

public class HTMLViewerController extends DocumentObjectViewerController {
    /**
     * The inner web view; null until createViewer runs, and resetViewerLayout does nothing while
     * it is null.
     */
    private HTMLViewer viewer;
    /**
     * Drop-shadow wrapper around viewer; created only when hasDropShadow() was true in
     * createViewer.
     */
    private FieldGroupShadowContainer container;

    HTMLViewerController(Commander iCommander, RWNode iModel, IViewerController parentController) {
        super(iCommander, iModel, parentController);
    }

    @Override
    public IViewer createViewer() {
        DocumentViewerActivity context = this.commander.getDocumentViewerActivity();
        // The viewer is registered for activity state changes here and unregistered again in
        // destroyController.
        this.viewer = new HTMLViewer(context);
        IViewer thisViewer = this.viewer;
        context.addActivityStateChangedListener(this.viewer);

        // Wrapping goes inside-out: the shadow container first, then the viz container wraps
        // whatever is outermost so far, so the returned view is the viz container, else the shadow
        // container, else the bare viewer.
        if (hasDropShadow()) {
            this.container = new FieldGroupShadowContainer(context);
            thisViewer = this.container;
            this.container.addView(this.viewer);
        }
        if (needVizContainer()) {
            this.vizContainer = createVizContainer();
            this.vizContainer.setNeedScroll(false);
            this.vizContainer.addViewer(thisViewer);
        }

        // Layout runs only after every wrapper exists, because resetViewerLayout sets padding and
        // layout params on the container and on vizContainer.
        this.resetViewerLayout();
        if (vizContainer != null) {
            thisViewer = vizContainer;
        }

        return thisViewer;
    }

    @Override
    public void resetViewerLayout() {
        // Reloads the content and recomputes all layout params on each call; inside a viz
        // container the view fills its parent with zero margins, otherwise it takes the
        // ratio-scaled size and position.
        if (this.viewer != null) {
            boolean hasVizContainer = hasVizContainer();
            RWHTMLContainerDef objectDef = (RWHTMLContainerDef)this.model.getNodeDef();
            RWValueObject object = (RWValueObject)this.model;
            String value = object.getValue();
            // Container type 0 holds a URL; otherwise the value is HTML text
            if (objectDef.getContainerType() == 0){
                // about:blank is rendered with a software layer; other URLs keep the current layer
                // type.
                if (value.equalsIgnoreCase("about:blank")) {
                    this.viewer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }                
                this.viewer.loadUrl(value);
            } else {
                // Inline HTML always uses a software layer, and the text is first wrapped with
                // style, body and decoration tags by generateHtmlStr.
                this.viewer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                value = this.generateHtmlStr(value);

                this.viewer.loadData(value, "text/html", null);
            }

            Context context = this.commander.getDocumentViewerActivity();
            RWNodeFormat format = this.getFormat();
            Drawable background = FormatUtils.getBackground(format, context);

            // Padding and background go on the outermost view framing the content: the viz
            // container when present, else the viewer itself.
            if (hasVizContainer == true) {
                FormatUtils.applyPadding(context, this.vizContainer, format, background);
                this.vizContainer.setBackgroundDrawable(background);
            } else {
                FormatUtils.applyPadding(context, this.viewer, format, background);
                this.viewer.setBackgroundDrawable(background);
            }

            // Under a drop-shadow container the viewer gets plain RelativeLayout params, since its
            // parent is the shadow container; otherwise params come from the viz-child generator.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)(hasDropShadow() ? new RelativeLayout.LayoutParams(0, 0) : generateLayoutParamsforVizChild());
            params.width = (hasVizContainer == true) ? RelativeLayout.LayoutParams.FILL_PARENT : this.getWidthAccordingToRatio();
            params.height = (hasVizContainer == true) ? RelativeLayout.LayoutParams.FILL_PARENT : this.getHeightAccordingToRatio();
            params.leftMargin = (hasVizContainer == true) ? 0 : this.getLeftAccordingToRatio();
            params.topMargin = (hasVizContainer == true) ? 0 : this.getTopAccordingToRatio();

            if (this.hasDropShadow() == true) {
                // The shadow container reserves right and bottom padding equal to the scaled
                // shadow depth, e.g. depth 4 at scale 1.5 gives Math.round(6.0) = 6 px, and the
                // same value is stored in its depth field.
                this.container.setPadding(0, 0, Math.round(this.dropShadowDepth * this.parentController.getScaleRatio()), Math.round(this.dropShadowDepth * this.parentController.getScaleRatio()));
                ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams)generateLayoutParamsforVizChild();
                containerParams.width = (hasVizContainer == true) ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
                containerParams.height = (hasVizContainer == true) ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
                // The shadow container takes the node's position and wraps its content, so its
                // size is the viewer plus the shadow padding.
                containerParams.topMargin = (hasVizContainer == true) ? 0 : this.getTopAccordingToRatio();
                containerParams.leftMargin = (hasVizContainer == true) ? 0 : this.getLeftAccordingToRatio();
                this.container.setLayoutParams(containerParams);
                this.container.depth = Math.round(this.dropShadowDepth * this.parentController.getScaleRatio());

                // The viewer's margins are zeroed because the container already carries the
                // offset; keeping them would shift the content twice.
                params.topMargin = 0;
                params.leftMargin = 0;
            }

            this.viewer.setLayoutParams(params);

            super.resetViewerLayout();
        }
    }

    @Override
    public void onDeviceDidRotate() {
        // The parent handles rotation first, then the whole layout, including a content reload, is
        // redone with the ratio-based sizes.
        super.onDeviceDidRotate();

        this.resetViewerLayout();
    }

    @Override
    public void destroyController() {
        // Pauses the web view and unregisters it from the activity before super tears the
        // controller down; skipped when createViewer never ran.
        if (this.viewer != null) {
            DocumentViewerActivity activity = this.commander.getDocumentViewerActivity();
            this.viewer.onActivityPause(activity);
            activity.removeActivityStateChangedListener(this.viewer);
        }

        super.destroyController();
    }

    @Override
    public IViewer getViewer() {
        // Same outermost-wrapper precedence as createViewer, but decided from needVizContainer()
        // and hasDropShadow() rather than from which fields are set.
        return (needVizContainer() ? vizContainer : hasDropShadow() ? container : viewer);
    }

    @Override
    public IViewer getContentViewer() {
        // Always the inner HTMLViewer, whatever wrappers surround it.
        return this.viewer;
    }

    private String generateHtmlStr(String input) {
        // CRLF pairs become spaces; then width= and height= values in every tag are scaled for the
        // renderer and relative src URLs get the server base URL.
        String str = input.replace("\r\n", " ");

        str = HTMLViewerController.resolveSize(str, "width=", this.getParentController());
        str = HTMLViewerController.resolveSize(str, "height=", this.getParentController());
        str = HTMLViewerController.resolveServerBasedURL(str);

        String startString = "";
        String endString = "";

        RWNodeFormat format = this.getFormat();

        DocumentViewerActivity context = this.commander.getDocumentViewerActivity();

        // Font info is derived from the original input, not from the rewritten string.
        TextFontUtils.FontInfo fontInformation = TextFontUtils.getFontInfoForHTML(context, input, format);
        String fontFileInfo = fontInformation.fontFileInfo;
        String name = fontInformation.fontName;

        boolean isBold = format.getBoolProperty("Bold");
        boolean isItalic = format.getBoolProperty("Italic");
        // Font size defaults to 10 backend points when the format has no Size, then is converted
        // to scaled pixels for the CSS font-size.
        float backendFontPoints = 10;

        if (format.hasProperty("Size")) {
            backendFontPoints = FormatUtils.getBackendDimensionProperty(this.parentController.getContext(), format, "Size");
        }
        int size = FormatUtils.backendPointsToPixelScaledInt(backendFontPoints, this.parentController);
        boolean isStrikeout = format.getBoolProperty("Strikeout");
        boolean isUnderline = format.getBoolProperty("Underline");
        boolean isWrapText = format.getBoolProperty("TextWrap");

        int textColor = Color.BLACK;
        if (format .hasProperty("color")) {
            textColor = FormatUtils.getColorProperty(this.parentController.getContext(), format, "color");
        }
        // Alpha is masked off and RGB is printed as six hex digits, e.g. 0x80336699 becomes
        // #336699.
        String textStr = String.format("#%06X", (0xFFFFFF & textColor));

        JSONObject formatJSON = format.getFormatJSON();
        // optInt yields 0 when Horizontal is absent, which maps to left alignment below.
        int horAlig = formatJSON.optInt("Horizontal");

        // The STYLE block with font family, size, weight, style, color and wrapping is emitted
        // only when a font name was resolved; without one the body carries just alignment, fill
        // color and decorations.
        if (name != null) {
            String boldInfo = "";
            if (isBold) {
                boldInfo = "font-weight:bold;";
            }

            String italicInfo = "";
            if (isItalic) {
                italicInfo = "font-style:italic;";
            }

            String wrapTextString = "";
            // With TextWrap off, the body gets white-space: nowrap.
            if (!isWrapText){
                wrapTextString = "white-space: nowrap";
            }

            String fontsFaceInfo = "";
            // An @font-face rule pointing at the bundled asset fonts directory is added only when
            // a font file is known.
            if (fontFileInfo != null) {
                String file = "'file:///android_asset/fonts/" + fontFileInfo + "'";
                String src = "src: url(" + file + ")";
                String familyStr = "font-family :" + name + ";" + src ;
                fontsFaceInfo = "@font-face { " + familyStr + "}";
            }

            String fontsInfo = "font-family: \"" + name + "\";" + "font-size: " + size + "px;" + boldInfo + " " + italicInfo + " color: " + textStr + ";" + wrapTextString + ";";

            String styleString = "<STYLE>" + fontsFaceInfo + "BODY{ " + fontsInfo + " }</STYLE>";

            startString += styleString;
        }

        String alignString = " align=\"left\"";
        // 1 is right and 2 is center; 0 and any other value fall back to left.
        switch (horAlig) {
            case 0:
                alignString = " align=\"left\"";
                break;

            case 1:
                alignString = " align=\"right\"";
                break;

            case 2:
                alignString = " align=\"center\"";
                break;

            default:
                alignString = " align=\"left\"";
                break;
        }

        String colorString = "";
        if (format.hasProperty("FillColor")) {
            int fillColor = FormatUtils.getColorProperty(this.parentController.getContext(), format, "FillColor");
            // No bgcolor is written for opaque white (0xFFFFFFFF); any other fill, including white
            // with another alpha, is written as RGB hex.
            if (fillColor != Color.WHITE){
                colorString = " bgcolor=\"" + String.format("#%06X", (0xFFFFFF & fillColor)) + "\"";
            }
        }

        startString += "<body" + alignString + colorString + ">";

        endString += "</body>";

        // Each decoration opens after the body tag and its closing tag is prepended to endString,
        // so tags close in reverse order: <u><del>content</del></u></body>.
        if (isUnderline) {
            startString += "<u>";
            endString = "</u>" + endString;
        }

        if (isStrikeout) {
            startString += "<del>";
            endString = "</del>" + endString;
        }

        if (name != null) {
            str = TextFontUtils.replaceFontNameInHTML(str, name);
        }

        return startString + str + endString;
    }

    /**
     * Location of one opening tag's contents inside a buffer: startIndex is just after '<', and
     * endIndex is the exclusive end at '>' or at the '/' of a self-closing '/>'. Indices of -1
     * mean no tag was found.
     */
    public static class HeaderInfo {
        public String headerString = null;
        public int startIndex = -1;
        public int endIndex = -1;

        public boolean isValidHeader() {
            // Requires a non-empty span with end after start, so the default instance from a
            // failed search is invalid and ends the callers' loops.
            return startIndex >= 0 && endIndex > 0 && endIndex > startIndex && headerString != null && headerString.length() > 0;
        }
    }

    public static String resolveSize(String htmlStr, String prefix, IViewerController parentController) {
        // Any null or empty argument returns the input unchanged.
        if (htmlStr != null && htmlStr.length() != 0 && prefix != null && prefix.length() != 0 && parentController != null) {
            StringBuffer formatString = new StringBuffer(htmlStr);
            String resolveString;
            // After the rewritten tag is spliced in, the next search starts at startIndex plus the
            // new tag's length, which is the '>' or '/' that closed it, so a length change from
            // the edit neither skips nor revisits text; resolveString is always assigned in the
            // body before this update reads it.
            for (HeaderInfo headerInfo = findAHeader(formatString, 0); headerInfo.isValidHeader(); headerInfo = HTMLViewerController.findAHeader(formatString, headerInfo.startIndex + resolveString.length())) {
                resolveString = resolveSizeInAHeader(headerInfo.headerString, prefix, parentController);
                formatString.replace(headerInfo.startIndex, headerInfo.endIndex, resolveString);
            }

            htmlStr = formatString.toString();
        }

        return htmlStr;
    }

    // Scales a quoted numeric attribute (e.g. width="100") inside a tag by the renderer's scale ratio
    public static String resolveSizeInAHeader(String headerString, String prefix, IViewerController parentController) {
        // Only the first occurrence of prefix in the tag is examined, and at least one character
        // must follow the opening quote.
        if (headerString != null && headerString.length() != 0 && prefix != null && prefix.length() != 0 && parentController != null) {
            int indexOfPrefix = headerString.indexOf(prefix);

            if (indexOfPrefix >= 0 && indexOfPrefix < headerString.length() - 1 - prefix.length()) {
                int indexOfNumStart = indexOfPrefix + prefix.length();
                char searchStartingSign = headerString.charAt(indexOfNumStart);
                int indexOfNumEnd;
                // The value must be quoted with ' or "; the closing quote is the next matching
                // character. Unquoted values leave the tag unchanged.
                if (searchStartingSign == '"' || searchStartingSign == '\'') {
                    indexOfNumEnd = headerString.indexOf(String.valueOf(searchStartingSign), indexOfNumStart + 1);
                } else {
                    indexOfNumEnd = -1;
                }

                if (indexOfNumStart >= 0 && indexOfNumStart < headerString.length() - 1 && indexOfNumEnd > 0 && indexOfNumEnd < headerString.length()) {
                    // objectStr spans the prefix through the closing quote, e.g. width="100", and
                    // every identical occurrence in the tag is replaced.
                    String objectStr = headerString.substring(indexOfPrefix, indexOfNumEnd + 1);
                    String numStr = headerString.substring(indexOfNumStart + 1, indexOfNumEnd);
                    try {
                        // Non-numeric values such as 50% throw NumberFormatException, which is
                        // swallowed so the tag stays as it was.
                        float number = Float.valueOf(numStr);
                        // The scaled number is written back through String.valueOf on a float, so
                        // an integral result such as 150 appears as "150.0", inside the original
                        // quote style.
                        float formatNumber = FormatUtils.backendPixelsToPixelsScaledInt(number, parentController);
                        String newStr = prefix + searchStartingSign + String.valueOf(formatNumber) + searchStartingSign;
                        headerString = headerString.replace(objectStr, newStr);
                    } catch (NumberFormatException ex) {

                    }
                }
            }
        }

        return headerString;
    }

    public static String resolveServerBasedURL(String htmlStr) {
        // Same tag walk as resolveSize, applying resolveURLInAHeader to each tag; null or empty
        // input is returned as is.
        if (htmlStr != null && htmlStr.length() != 0) {
            StringBuffer formatString = new StringBuffer(htmlStr);
            String resovledString;
            for (HeaderInfo headerInfo = findAHeader(formatString, 0); headerInfo.isValidHeader(); headerInfo = HTMLViewerController.findAHeader(formatString, headerInfo.startIndex + resovledString.length())) {
                resovledString = HTMLViewerController.resolveURLInAHeader(headerInfo.headerString);
                formatString.replace(headerInfo.startIndex, headerInfo.endIndex, resovledString);
            }

            htmlStr = formatString.toString();
        }

        return htmlStr;
    }

    // Prefixes a relative quoted src attribute with the server base URL
    public static String resolveURLInAHeader(String headerString) {
        if (headerString != null && headerString.length() != 0) {
            StringBuffer formatString = new StringBuffer(headerString);
            String srcPrefix = "src=";
            // Only the first src= in the tag is handled, and only when its value is quoted.
            String serverBaseUrl = HTMLViewerController.getServerBaseURL();
            int srcPrefixIndex = formatString.indexOf(srcPrefix);
            if (srcPrefixIndex >= 0 && srcPrefixIndex < formatString.length() - 1 - srcPrefix.length()) {
                int i;
                int srcPrefixEndIndex = srcPrefixIndex + srcPrefix.length();
                char searchStartingSign = formatString.charAt(srcPrefixEndIndex);
                if (searchStartingSign == '"' || searchStartingSign == '\'') {
                    i = formatString.indexOf(String.valueOf(searchStartingSign), srcPrefixEndIndex + 1);
                } else {
                    i = -1;
                }

                // An empty quoted value also passes, so src="" becomes the bare base URL.
                if (i >= srcPrefixEndIndex + 1 && i < formatString.length()) {
                    String urlStr = formatString.substring(srcPrefixEndIndex + 1, i);
                    // A value containing :// counts as absolute and the tag is returned untouched;
                    // otherwise the base URL is inserted right after the opening quote, e.g.
                    // src="img/a.png" becomes src="<base>img/a.png".
                    if (urlStr.contains("://")) {
                        return headerString;
                    }
                    formatString.insert(srcPrefixEndIndex + 1, serverBaseUrl);
                }
            }

            headerString = formatString.toString();
        }

        return headerString;
    }

    public static String getServerBaseURL() {
        // Reads the base URL from the application singleton on every call.
        return MstrApplication.getInstance().getServerBaseUrl();
    }

    public static HeaderInfo findAHeader(StringBuffer htmlString, int startIndex) {
        HeaderInfo headerInfo = new HeaderInfo();
        // Returns an invalid HeaderInfo when the buffer is null, startIndex is out of range, or no
        // opening tag follows.
        if (htmlString != null && startIndex >= 0 && startIndex < htmlString.length()) {
            char headerStartSign = '<';
            char headerEndSign = '>';
            char footerStartSign = '/';

            int headerStartIndex;
            // Scans '<' positions that have at least two characters after them; a '<' followed by
            // '/' is a closing tag and is skipped, and each next search starts two characters
            // further on.
            for (headerStartIndex = htmlString.indexOf(String.valueOf(headerStartSign), startIndex); headerStartIndex >= 0 && headerStartIndex < htmlString.length() - 2; headerStartIndex = htmlString.indexOf(String.valueOf(headerStartSign), headerStartIndex + 2)) {
                char firstChar = htmlString.charAt(headerStartIndex + 1);
                if (firstChar != footerStartSign) {
                    int headerEndIndex = htmlString.indexOf(String.valueOf(headerEndSign), headerStartIndex + 1);
                    // A '<' with no later '>', or with '>' right after it, is skipped and the scan
                    // moves on.
                    if (headerEndIndex > headerStartIndex + 1) {
                        headerInfo.startIndex = headerStartIndex + 1;
                        // The trailing '/' of a self-closing tag is excluded, so '<br/>' yields
                        // headerString "br" and rewrites are spliced in before the slash.
                        if (htmlString.charAt(headerEndIndex - 1) == footerStartSign) {
                            --headerEndIndex;
                        }

                        headerInfo.endIndex = headerEndIndex;
                        headerInfo.headerString = htmlString.substring(headerInfo.startIndex, headerInfo.endIndex);
                        break;
                    }
                }
            }
        }

        return headerInfo;
    }
}

/*
 * Records one analytics-style event as a layout key, node key, category, action and label, plus a
 * long value that can be overwritten or added to. equalsEvent and hasLabelPrefix compare a record
 * against a given key set, so a caller can find an existing record for an event and add to its
 * value with increaseValue rather than create another. Each nested static class pairs one Category
 * string with a Label class of string constants that fit the category and label arguments.
 */
package com.ralrerix.android.ui.model;

public class TrackData {

    /**
     * The layout and node keys have no getters; they are package-visible, and in this class only
     * the two matching methods read them.
     */
    String mLayoutKey;
    String mNodeKey;
    String mCategory;
    String mAction;
    String mLabel;
    /**
     * The initializer to 0 is always overwritten by the only constructor, so it has no effect on
     * any instance.
     */
    long mValue = 0;

    /**
     * Stores every argument as given, with no null checks; null keys are allowed, and the matching
     * methods treat a null key as equal only to null.
     */
    public TrackData(String layoutKey, String nodeKey, String category, String action, String label, long value) {
        mLayoutKey = layoutKey;
        mNodeKey = nodeKey;
        mCategory = category;
        mAction = action;
        mLabel = label;
        mValue = value;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getAction() {
        return mAction;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getValue() {
        return mValue;
    }

    /**
     * Replaces the count outright, unlike increaseValue, which adds to it.
     */
    public void setValue(long value) {
        mValue = value;
    }

    /**
     * Adds to the stored value; for example, a value of 3 becomes 5 after increaseValue(2). A
     * negative argument lowers it, and the long sum wraps on overflow with no check.
     */
    public void increaseValue(long value) {
        mValue += value;
    }

    /**
     * Reports whether this record has exactly the given five keys and ignores the value, so two
     * records for the same event with different counts still match.
     */
    public boolean equalsEvent(String layoutKey, String nodeKey, String category, String action, String label) {

        // Each field is compared null-safely: two nulls match, a null never matches a non-null,
        // and otherwise String.equals decides, so "Grid" does not match "grid". All five fields
        // must match for true.
        boolean result =
                ((mLayoutKey == null && layoutKey == null) || (mLayoutKey != null && mLayoutKey.equals(layoutKey))) &&
                        ((mNodeKey == null && nodeKey == null) || (mNodeKey != null && mNodeKey.equals(nodeKey))) &&
                        ((mCategory == null && category == null) || (mCategory != null && mCategory.equals(category))) &&
                        ((mAction == null && action == null) || (mAction != null && mAction.equals(action))) &&
                        ((mLabel == null && label == null) || (mLabel != null && mLabel.equals(label)));

        return result;
    }

    /**
     * Works like equalsEvent for the first four keys, but the label only has to begin with
     * labelPrefix; for example, a stored label "Page by 2" matches the prefix "Page by".
     */
    public boolean hasLabelPrefix(String layoutKey, String nodeKey, String category, String action, String labelPrefix) {
        // In the label clause, a null prefix matches only a null label and a null label never
        // matches a non-null prefix, so startsWith is reached only when both are non-null.
        boolean result =
                ((mLayoutKey == null && layoutKey == null) || (mLayoutKey != null && mLayoutKey.equals(layoutKey))) &&
                        ((mNodeKey == null && nodeKey == null) || (mNodeKey != null && mNodeKey.equals(nodeKey))) &&
                        ((mCategory == null && category == null) || (mCategory != null && mCategory.equals(category))) &&
                        ((mAction == null && action == null) || (mAction != null && mAction.equals(action))) &&
                        ((mLabel == null && labelPrefix == null) || (mLabel != null && labelPrefix != null && mLabel.startsWith(labelPrefix)));
        return result;
    }

    /**
     * Grid category, with labels for grid features such as banding, page-by, header locking and
     * images in cells.
     */
    public static class Grid {
        public static final String Category = "Grid";
        public static final class Label {
            public static final String Pageby = "Page by";
            public static final String ShowBanding = "Show Banding";
            public static final String HideNull = "Hide Null/Zero toggle behavior";
            public static final String LockHeader = "Lock Header";
            public static final String ImageInGrid = "Image In Grid";
            public static final String HTMLTag_CSS = "HTML Tag/CSS";

            public static final String ShowAttributeFormNames = "Show Attribute Form Names";

            public static final String RemoveExtraColumn = "Remove Extra Column";
        }
    }

    /**
     * Widget category, with one label per widget type, including the Microchart variants.
     */
    public static class Widget {
        public static final String Category = "Widget";
        public static final class Label {
            public static final String Map = "Map";
            public static final String Microchart = "Microchart";
            public static final String MicrochartNormal = "Microchart Normal";
            public static final String MicrochartTree = "Microchart Tree";
            public static final String MicrochartSmoothScroll = "Microchart Smooth Scroll";
            public static final String InteractiveGrid = "Interactive Grid";
            public static final String TimeSeries = "Time Series";
            public static final String MultiMedia = "Multimedia";
            public static final String ImageLayout = "Image Layout";
            public static final String Heatmap = "Heatmap";
        }
    }

    /**
     * Inside TrackData the simple name Map refers to this nested class, so code here that needs
     * java.util.Map must use the qualified name.
     */
    public static class Map {
        public static final String Category = "Map";
        public static final class Label {
            public static final String Threshold = "Threshold";
            public static final String Regions = "Regions";
            public static final String GeoPrompt = "Geo Prompt";
            public static final String LayoutAsInfoWindow = "Layout As InfoWindow";
            public static final String PanelStackAsInfoWindow = "Panel Stack As InfoWindow";
        }
    }

    /**
     * Graph category, with one label per graph style, including the 3D variants.
     */
    public static class Graph {
        public static final String Category = "Graph";
        public static final class Label {
            public static final String AreaBarLine = "Area Bar Line";
            public static final String Bubble = "Bubble";
            public static final String BoxPlot = "BoxPlot";
            public static final String Budgeting = "Budgeting";
            public static final String Funnel = "Funnel";
            public static final String Gantt = "Gantt";
            public static final String Gauges = "Gauges";
            public static final String HiloStock = "HiLo...Stock";
            public static final String Histogram = "Histogram";
            public static final String Pareto = "Pareto";
            public static final String Pie = "Pie";
            public static final String Polar = "Polar";
            public static final String Radar = "Radar";
            public static final String Scatter = "Scatter";
            public static final String ThreeDScatter = "3D Scatter";
            public static final String ThreeDConnectGroup = "3D Connect Group";
            public static final String ThreeDConnectSeries = "3D Connect Series";
            public static final String ThreeDFloating = "3D Floating";
            public static final String ThreeDRisers = "3D Risers";
            public static final String ThreeDSurface = "3D Surface";
        }
    }

    /**
     * Panel Stack category, with a single label.
     */
    public static class PanelStack {
        public static final String Category = "Panel Stack";
        public static final class Label {
            public static final String LayerOfPanelStack = "Layer Of Panel Stack";
        }
    }

    /**
     * Stand Alone Selector category, with one label per selector style, from drop down to metric
     * qualification.
     */
    public static class StandAloneSelector {
        public static final String Category = "Stand Alone Selector";
        public static final class Label {
            public static final String Dropdown = "Drop down";
            public static final String CheckBox = "Check Box";
            public static final String ListBox = "List Box";
            public static final String ButtonBar = "Button Bar";
            public static final String LinkBar = "Link Bar";
            public static final String RadioButton = "Radio Button";
            public static final String SearchBox = "Search Box";
            public static final String Slider = "Slider";
            public static final String MetricSlider = "Metric Slider";
            public static final String MetricQualification = "Metric Qualification";
        }
    }

    /**
     * Groupby category, with a single label for the number of group-by attributes.
     */
    public static class Groupby {
        public static final String Category = "Groupby";
        public static final class Label {
            public static final String NumberOfGroupbyAttribute = "Number Of Groupby Attribute";
        }
    }

    /**
     * Transaction category; every label prefixed "DIC-" shares that prefix, so hasLabelPrefix with
     * "DIC-" matches any of them within this category.
     */
    public static class Transaction {
        public static final String Category = "Transaction";
        public static final class Label {
            public static final String DIC_PullDownList = "DIC-Pull Down List";
            public static final String DIC_Toggle = "DIC-Toggle";
            public static final String DIC_Calendar = "DIC-Calendar";
            public static final String DIC_RadioButtonList = "DIC-Radio Button List";
            public static final String DIC_TextField = "DIC-Text Field";
            public static final String DIC_TextArea = "DIC-Text Area";
            public static final String DIC_StarRating = "DIC-Star Rating";
            public static final String DIC_LikertScale = "DIC-Likert Scale";
            public static final String DIC_SignatureCapture = "DIC-Signature Capture";
            public static final String DIC_Barcoder = "DIC-Barcoder";
            public static final String DIC_Switch = "DIC-Switch";
            public static final String DIC_Slider = "DIC-Slider";
            public static final String DIC_TimePicker = "DIC-Time Picker";
            public static final String DIC_Stepper = "DIC-Stepper";
            public static final String SubmitAction = "Submit Action";
            public static final String OfflineTransaction = "Offline Transaction";
            public static final String ImageViewer = "Image Viewer";
            public static final String PhotoUploader = "Photo Uploader";
            public static final String IGTransactionDICCount = "IG Transaction DIC Count";
            public static final String OfflineTransactionQueueCount = "Offline Transaction Queue Count";

        }
    }

    /**
     * URL API/Link Drill category; labels that share a hyphenated prefix, such as "Link Outside
     * Application-" or "Application Navigation-", can likewise be matched as a group through
     * hasLabelPrefix.
     */
    public static class URLAPIOrLinkDrill {
        public static final String Category = "URL API/Link Drill";
        public static final class Label {
            public static final String LinkBetweenProjects = "Link Between Projects";
            public static final String LinkToEmbeddedBrowser = "Link To Embedded Browser";
            public static final String LinkOutsideApplication_Email = "Link Outside Application-Email";
            public static final String LinkOutsideApplication_SMS = "Link Outside Application-SMS";
            public static final String LinkOutsideApplication_Phone = "Link Outside Application-Phone";
            public static final String LinkOutsideApplication_Map = "Link Outside Application-Map";
            public static final String LinkOutsideApplication_Video = "Link Outside Application-Video";
            public static final String LinkOutsideApplication_WebPage = "Link Outside Application-Web page";
            public static final String ApplicationNavigation_LinkToMobileScreens = "Application Navigation-Link To Mobile Screens";
            public static final String ApplicationNavigation_FolderBrowsing = "Application Navigation-Folder Browsing";
            public static final String ApplicationNavigation_AnnotateAndShare = "Application Navigation-Annotate And Share";
            public static final String ChangeLayout = "Change Layout";
            public static final String ChangeGroupbyOrPageby = "Change Group by/Page by";
            public static final String AnswerPrompt_Value = "Answer Prompt-Value Prompt";
            public static final String AnswerPrompt_AttributeElement = "Answer Prompt-Attribute Element Prompt";
            public static final String LinkDrillTimes = "Link Drill Times";
            public static final String CarrayOverSelection = "Carray Over Selection";
        }
    }

    /**
     * Document General category, with labels for zoom and fit modes, rotation and orientation
     * choices, rendering and full-screen state. Unlike the other Label classes, this one is not
     * declared final.
     */
    public static class DocumentGeneral {
        public static final String Category = "Document General";
        public static class Label {
            public static final String ZoomFactor = "Zoom Factor";
            public static final String FitToPage = "Fit To Page";
            public static final String FitToWidth = "Fit To Width";
            public static final String MobileRotation = "Mobile Rotation";
            public static final String PortraitOnly = "Portrait Only";
            public static final String LandscapeOnly = "Landscape Only";
            public static final String BothOrientation = "Both Orientation";
            public static final String DocumentRender = "Document Render";
            public static final String FullScreen = "Full Screen";
            public static final String NonFullScreen = "Non Full Screen";
        }
    }
}

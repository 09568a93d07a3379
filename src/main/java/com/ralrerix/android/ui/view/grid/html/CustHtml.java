package com.ralrerix.android.ui.view.grid.html;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.ralrerix.android.ui.PaddingBackgroundColorSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Turns the HTML of a grid cell into styled text. android.text.Html does the parsing; this adds
 * what it leaves out: the image tag's attributes (width, height) for the image getter, one
 * AsyncImageGetter per image, and PaddingBackgroundColorSpan for elements whose style gives both a
 * background colour and a padding.
 */
public class CustHtml {

    public interface ImageGetter {
        Drawable getDrawable(String source, AttributesWrapper attributesWrapper);
    }

    /** Marker tag wrapped around the content of a padded element; the suffix indexes its span. */
    private static final String PADDING_TAG = "custpaddingbg";
    private static final Pattern BACKGROUND = Pattern.compile("background(?:-color)?\\s*:\\s*([^;]+)");
    private static final Pattern PADDING = Pattern.compile("padding(-left|-top|-right|-bottom)?\\s*:\\s*([^;]+)");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final List<String> SIDES = Arrays.asList("-left", "-top", "-right", "-bottom");

    public static Spanned fromHtml(final IHtmlParserDelegate delegate, String source) {
        Document doc = Jsoup.parseBodyFragment(source);
        doc.outputSettings().prettyPrint(false);
        final List<AttributesWrapper> images = new ArrayList<AttributesWrapper>();
        for (Element img : doc.select("img")) {
            AttributesImpl attributes = new AttributesImpl();
            for (Attribute a : img.attributes()) {
                attributes.addAttribute("", a.getKey(), a.getKey(), "CDATA", a.getValue());
            }
            images.add(new AttributesWrapper(attributes));
        }
        final List<PaddingBackgroundColorSpan> spans = new ArrayList<PaddingBackgroundColorSpan>();
        for (Element e : doc.select("[style]")) {
            PaddingBackgroundColorSpan span = getPaddingBackground(delegate, e.attr("style").toLowerCase(Locale.US));
            if (span != null) {
                Element marker = doc.createElement(PADDING_TAG + spans.size());
                marker.insertChildren(0, e.childNodes());
                e.appendChild(marker);
                spans.add(span);
            }
        }
        final int[] starts = new int[spans.size()];
        final int[] ends = new int[spans.size()];
        final Iterator<AttributesWrapper> nextImage = images.iterator();
        SpannableStringBuilder result = new SpannableStringBuilder(Html.fromHtml(spans.isEmpty() ? source : doc.body().html(),
                Html.FROM_HTML_MODE_LEGACY, new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String src) {
                        ImageGetter getter = new AsyncImageGetter(delegate);
                        return getter.getDrawable(src, nextImage.hasNext() ? nextImage.next() : new AttributesWrapper(new AttributesImpl()));
                    }
                }, new Html.TagHandler() {
                    @Override
                    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                        if (tag.startsWith(PADDING_TAG)) {
                            int index = Integer.parseInt(tag.substring(PADDING_TAG.length()));
                            (opening ? starts : ends)[index] = output.length();
                        }
                    }
                }));
        // set afterwards: Html would pin these paragraph-style spans to whole paragraphs
        for (int i = 0; i < spans.size(); i++) {
            result.setSpan(spans.get(i), starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Padding values are read as backend pixels (leading digits, e.g. "4px"); shorthand takes one
     * to four values in CSS order. Returns null unless the style has a readable colour and a padding.
     */
    private static PaddingBackgroundColorSpan getPaddingBackground(IHtmlParserDelegate delegate, String style) {
        Matcher background = BACKGROUND.matcher(style);
        Matcher padding = PADDING.matcher(style);
        if (!background.find() || !padding.find()) {
            return null;
        }
        int color;
        try {
            color = Color.parseColor(background.group(1).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        int[] p = new int[4]; // left, top, right, bottom
        do {
            String[] v = padding.group(2).trim().split("\\s+");
            if (padding.group(1) == null) {
                int n = v.length;
                p[1] = toPixels(delegate, v[0]);
                p[2] = toPixels(delegate, v[n > 1 ? 1 : 0]);
                p[3] = toPixels(delegate, v[n > 2 ? 2 : 0]);
                p[0] = toPixels(delegate, v[n > 3 ? 3 : n > 1 ? 1 : 0]);
            } else {
                p[SIDES.indexOf(padding.group(1))] = toPixels(delegate, v[0]);
            }
        } while (padding.find());
        return new PaddingBackgroundColorSpan(color, p[0], p[1], p[2], p[3]);
    }

    private static int toPixels(IHtmlParserDelegate delegate, String value) {
        Matcher m = NUMBER.matcher(value);
        return m.lookingAt() ? delegate.getDipFromPx(Integer.parseInt(m.group())) : 0;
    }
}

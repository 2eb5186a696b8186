/*
 * Replaces the stock highlighter setup with a fixed set of components. Each component registry
 * inherited from DefaultSolrHighlighter is emptied and then given one new instance, stored under
 * both the empty string and null. A request that names no component, or an empty one, therefore
 * resolves to these defaults. The PluginInfo argument is never read.
 */
package cn.melneria.search.plugins.hl;

import org.apache.solr.core.PluginInfo;
import org.apache.solr.highlight.DefaultEncoder;
import org.apache.solr.highlight.DefaultSolrHighlighter;
import org.apache.solr.highlight.GapFragmenter;
import org.apache.solr.highlight.HtmlEncoder;
import org.apache.solr.highlight.HtmlFormatter;
import org.apache.solr.highlight.ScoreOrderFragmentsBuilder;
import org.apache.solr.highlight.SimpleBoundaryScanner;
import org.apache.solr.highlight.SimpleFragListBuilder;

public class ExtSolrHighlighter extends DefaultSolrHighlighter {
    @Override
    public void init(PluginInfo info) {
        // Clearing first drops whatever was registered earlier, so only the instances added below
        // remain; the superclass init is not called.
        formatters.clear();
        encoders.clear();
        fragmenters.clear();
        fragListBuilders.clear();
        fragmentsBuilders.clear();
        boundaryScanners.clear();

        // Load the fragmenters
        GapFragmenter fragmenter = new GapFragmenter();

        // Both keys map to the same GapFragmenter, so a lookup with a missing or blank fragmenter
        // name finds it.
        fragmenters.put("", fragmenter);
        fragmenters.put(null, fragmenter);

        // Load the formatters
        HtmlFormatter htmlFormatter = new HtmlFormatter();
        formatters.put("", htmlFormatter);
        formatters.put(null, htmlFormatter);

        // Load the encoders
        // add html encoder if it does not already exist
        DefaultEncoder encoder = new DefaultEncoder();
        encoders.put("", encoder);
        encoders.put(null, encoder);
        // The map was cleared above and only the "" and null keys were added, so this check passes
        // and "html" maps to an HtmlEncoder beside the default encoder.
        if (!encoders.containsKey("html")) {
            encoders.put("html", new HtmlEncoder());
        }

        // Load the FragListBuilders
        SimpleFragListBuilder simpleFragListBuilder = new SimpleFragListBuilder();
        fragListBuilders.put("", simpleFragListBuilder);
        fragListBuilders.put(null, simpleFragListBuilder);


        // Load the FragmentsBuilders
        ScoreOrderFragmentsBuilder scoreFragmentsBuilder = new ScoreOrderFragmentsBuilder();
        fragmentsBuilders.put("", scoreFragmentsBuilder);
        fragmentsBuilders.put(null, scoreFragmentsBuilder);

        // Load the BoundaryScanners

        SimpleBoundaryScanner boundaryScanner = new SimpleBoundaryScanner();
        boundaryScanners.put("", boundaryScanner);
        boundaryScanners.put(null, boundaryScanner);

    }
}

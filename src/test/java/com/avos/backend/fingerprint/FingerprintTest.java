/*
 * Checks how CommonTokenizer analyses plain text and HTML, and that it uses an analyzer set by the
 * caller. Then checks that SimilarityHasher, built from a StringHash class name, fingerprints a
 * single token as that hash with its 64 bits reversed.
 */
package com.avos.backend.fingerprint;

import com.avos.backend.fingerprint.hash.BKDRHash;
import com.avos.backend.fingerprint.hash.ELFHash;
import com.avos.backend.fingerprint.hash.FNVHash;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.Assert;
import org.junit.Test;

public class FingerprintTest {

    @Test
    public void tokensDropStopWordsStemAndDeduplicate() {
        CommonTokenizer tokenizer = new CommonTokenizer();
        tokenizer.init();
        // Stop words are dropped and words are lowercased and stemmed; comparing sets ignores
        // order and repeats.
        Assert.assertEquals(new HashSet<String>(Arrays.asList("cat", "run", "fast", "dog")),
                new HashSet<String>(tokenizer.getTokens("The Cats are running fast, and the dogs run with the cats")));
        // Only the body is tokenized, not the title, and the stemmer turns body into bodi.
        Assert.assertEquals(new HashSet<String>(Arrays.asList("bodi", "text")),
                new HashSet<String>(tokenizer.parseHtml("<html><head><title>Title</title></head><body><p>Body text</p></body></html>")));
    }

    @Test
    public void tokenizeUsesTheCallersAnalyzer() {
        CommonTokenizer tokenizer = new CommonTokenizer();
        tokenizer.setAnalyzer(new WhitespaceAnalyzer(Version.LUCENE_31));
        // A whitespace analyzer keeps case, order, repeats and stop words.
        Assert.assertEquals(Arrays.asList("The", "cats", "The"), tokenizer.tokenize("The cats The"));
    }

    @Test
    public void oneTokenFingerprintIsItsHashReversedForEachAlgorithm() {
        CommonTokenizer tokenizer = new CommonTokenizer();
        tokenizer.setAnalyzer(new WhitespaceAnalyzer(Version.LUCENE_31));
        for (StringHash h : new StringHash[] { new BKDRHash(), new ELFHash(), new FNVHash() }) {
            // The hasher is built from the class name, so each of the three algorithms is checked
            // on its own.
            SimilarityHasher hasher = new SimilarityHasher(h.getClass().getName());
            hasher.setTokenizer(tokenizer);
            Assert.assertEquals(h.getClass().getName(), Long.reverse(h.eval("fingerprint")), hasher.hash("fingerprint"));
        }
    }
}

/*
 * Turns plain text or HTML into lists of term strings. tokenize streams text through whatever
 * Lucene Analyzer was injected and keeps every term in order. getTokens builds its own chain
 * instead: standard tokenizing, lowercasing, keyword marking, stop-word removal and Porter
 * stemming, then it drops duplicates. The stop-word set is empty until init has read it from disk,
 * so getTokens removes no stop words before init runs. parseHtml first reduces a page to its body
 * text with Jsoup.
 */
package com.avos.backend.fingerprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.KeywordMarkerFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class CommonTokenizer
{
	private static Logger logger = LoggerFactory.getLogger(CommonTokenizer.class.getName());

	/**
	 * Used only by tokenize, and null until setAnalyzer is called, so tokenize needs that call
	 * first.
	 */
	private Analyzer analyzer = null;

	public Analyzer getAnalyzer()
	{
		return this.analyzer;
	}

	public void setAnalyzer(Analyzer analyzer)
	{
		this.analyzer = analyzer;
	}

	/**
	 * Collects each term the analyzer emits, keeping duplicates and order. On an IOException it
	 * logs a warning and returns the terms gathered before the failure.
	 */
	public List<String> tokenize(String text)
	{
		List<String> result = new ArrayList<String>();
		try
		{

			TokenStream ts = this.analyzer.tokenStream("", new StringReader(text));

			while (ts.incrementToken())
			{
				result.add(ts.getAttribute(CharTermAttribute.class).toString());
			}
		}
		catch (IOException ex)
		{
			logger.warn("failed to tokenize text. cause: " + ex.getMessage());
		}

		return result;
	}

    /**
     * Spring fills this from tfDicPath only for container-managed instances; an instance made with
     * new keeps this relative default.
     */
    @Value("${tfDicPath}")
	String dicPath = "./src/main/resources";
	Set<String> stopwords = new HashSet<String>();	
	/**
	 * Terms in this case-insensitive set are marked as keywords, so the Porter stemmer leaves them
	 * unchanged; the constructor seeds it with "this".
	 */
	CharArraySet keywords = new CharArraySet(Version.LUCENE_31, 1024, true);
	public CommonTokenizer()
	{
		this.keywords.add("this");		
	}

	/**
	 * Each line may hold several comma-separated words, each trimmed before it is added, so the
	 * line "a, an ,the" adds a, an and the. A missing or unreadable file only logs an error and
	 * leaves the set as it was.
	 */
	public void init()
	{
    	String fileName = dicPath + "/data/stopwords.txt";
        try (BufferedReader br = new BufferedReader(new FileReader(new File(fileName)))) {
            String line = null;
            while((line = br.readLine()) != null) {
                String[] words = line.split(",");
                for (String word : words) {
                    stopwords.add(word.trim());
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("stopwords file not found, file:{} e:{}",fileName, e);
        } catch (IOException e) {
            logger.error("stopwords file io error, file:{} e:{}",fileName, e);
        }
	}

	public List<String> parseHtml(String html)
	{
		String text = getPageText(html);
		return getTokens(text);
	}

	/**
	 * Lowercasing runs before the stemmer, so "Running" reaches it as "running" and comes out as
	 * "run".
	 */
	public List<String> getTokens(String text)
	{
		StringReader reader = new StringReader(text);
		TokenStream ts = new StandardTokenizer(Version.LUCENE_31, reader);
		TokenFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_31, ts);
		TokenFilter keywordMarkerFilter = new KeywordMarkerFilter(lowerCaseFilter, this.keywords);
		TokenFilter stopFilter = new StopFilter(Version.LUCENE_31, keywordMarkerFilter, stopwords, true);
		TokenFilter stemFilter = new PorterStemFilter(stopFilter);
		
		// The filters share the tokenizer's attributes, so this one instance holds the final
		// stemmed term after each stemFilter.incrementToken call.
		CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);

		List<String> tokens = new ArrayList<String>(256);
		
		if (null != termAtt) {
			try {
				while (stemFilter.incrementToken()) {
					String term = termAtt.toString();
					tokens.add(term);
				}
			} catch (IOException e) {
				logger.warn("Exception occurred. cause: {}", e.getMessage());
			}
		}

		// Duplicates are removed through a HashSet, so the returned order is unspecified.
		return new ArrayList<String>(new HashSet<String>(tokens));
	}

	public static String getPageText(String html)
	{
		Document doc = Jsoup.parse(html);
		return doc.body().text();
	}

	/**
	 * Demo that fetches a live page, falling back to the inline snippet parsed first if the fetch
	 * fails, then prints each term and the count.
	 */
	public static void main(String[] args)
	{
		String html = "<div><p>Lorem ipsum.</p>";

		Document doc = Jsoup.parse(html);
		try {
			doc = Jsoup.connect("http://en.wikipedia.org/").get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String text = doc.body().text();
		System.out.println(text);

		CommonTokenizer tokenizer = new CommonTokenizer();
		tokenizer.init();
		List<String> tokens = tokenizer.getTokens(text);
		if (null != tokens) {
			for (String term: tokens) {
				System.out.printf("term: `%s'\n", term);
			}
		}
		System.out.printf("Count: %d\n", tokens.size());
	}
}

/*
 * Stores and reads content, screenshots, scheduler records and search index rows through HBase
 * repositories. Each query and update overload dispatches on the class it is given: HBase-side
 * domain types go straight to their repository, while their fetcher or linkbase counterparts are
 * converted on the way in or out. initialize creates the repositories and a tokenizer only when
 * the HBase table factory reports itself initialized; otherwise they stay null and later calls on
 * them fail. Keyword indexes come from tokenized title and article text, tag indexes from
 * caller-given tags, and both are read back by row-key prefix scans.
 */
package com.avos.backend.hbase;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.closure.Closure;

import com.avos.backend.domain.fetcher.AvScreenshot;
import com.avos.backend.fingerprint.CommonTokenizer;
import com.avos.backend.hbase.domain.Content;
import com.avos.backend.hbase.domain.ContentIndex;
import com.avos.backend.hbase.domain.SchedulerRecord;
import com.avos.backend.hbase.domain.Screenshot;
import com.avos.backend.hbase.persistence.repository.Repository;
import com.avos.backend.hbase.persistence.repository.RepositoryFactory;
import com.avos.backend.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AvosHBaseDao
{
    Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    
    @Autowired
    private RepositoryFactory repositoryFactory;

    /**
     * These four repositories and the tokenizer below are null until initialize finds HBase ready.
     */
    private Repository<Content> contentRepository;
    private Repository<Screenshot> screenshotRepository;
    private Repository<ContentIndex> contentIndexRepository;
    private Repository<SchedulerRecord> schedulerRecordRepository;

    /**
     * Built with new, so its stop-word path is the tokenizer's own default rather than a
     * Spring-injected value.
     */
    CommonTokenizer tokenizer;

    /**
     * Runs once after injection; when HBase is not ready it does nothing.
     */
    @PostConstruct
    public void initialize()
    {
    	if (isOperational()) {
    		this.contentRepository = repositoryFactory.createRepository(Content.class);
    		this.contentIndexRepository = repositoryFactory.createRepository(ContentIndex.class);
    		this.screenshotRepository = repositoryFactory.createRepository(Screenshot.class);
    		this.schedulerRecordRepository = repositoryFactory.createRepository(SchedulerRecord.class);
    		this.tokenizer = new CommonTokenizer();
    		this.tokenizer.init();
    	}
    }

    public boolean isOperational()
    {
        return this.repositoryFactory.getHbaseOperations().getHbaseTableFactory().initialized();
    }

    /*================== QUERY OPERATIONS ====================*/

    /* query by row key. */
    @SuppressWarnings("unchecked")
	public <T> T query(Class<T> clazz, byte[] rowKey)
    {
    	// Chooses the repository by exact class equality, so subclasses fall through. For the
    	// fetcher Content, AvScreenshot and linkbase SchedulerRecord types it reads the HBase row
    	// and converts it, returning null when the row is absent; any other class, ContentIndex
    	// included, yields null.
    	if (clazz.equals(Content.class))
    		return (T)this.contentRepository.readByRowKey(rowKey, Content.getDefaultColumnFamily());
    	else if (clazz.equals(com.avos.backend.domain.fetcher.Content.class)) { 
    		Content content = this.contentRepository.readByRowKey(rowKey, Content.getDefaultColumnFamily());
    		if (content != null)
    			return (T)content.toRdsContent();
    	}
    	else if (clazz.equals(Screenshot.class))
    		return (T)this.screenshotRepository.readByRowKey(rowKey, Screenshot.getDefaultColumnFamily());
    	else if (clazz.equals(AvScreenshot.class)) {
    		Screenshot ss = this.screenshotRepository.readByRowKey(rowKey, Screenshot.getDefaultColumnFamily());
    		if (ss != null)
    			return (T)new AvScreenshot(ss);
    	}
    	else if (clazz.equals(SchedulerRecord.class))
    		return (T)this.schedulerRecordRepository.readByRowKey(rowKey, SchedulerRecord.getDefaultColumnFamily());
    	else if (clazz.equals(com.avos.backend.domain.linkbase.SchedulerRecord.class)) {
    		SchedulerRecord rec = this.schedulerRecordRepository.readByRowKey(rowKey, SchedulerRecord.getDefaultColumnFamily());
    		if (rec != null)
    			return (T)rec.toRdsSchedulerRecord();
    	}
    	
    	return null;
    }

    /* query by rk-specific plaintext key.*/
    public <T> T query(Class<T> clazz, String id)
    {
    	// Turns a plain id into a row key with the matching type's getDefaultRowKey. For an
    	// unsupported class it logs an error and passes a null key on, which the row-key query
    	// answers with null.
    	byte[] rowKey = null;
    	
    	if (clazz.equals(Content.class) || clazz.equals(com.avos.backend.domain.fetcher.Content.class)) {
    		rowKey = Content.getDefaultRowKey(id);
    	}
    	else if (clazz.equals(Screenshot.class) || clazz.equals(AvScreenshot.class)) {
    		rowKey = Screenshot.getDefaultRowKey(id);
    	}
    	else if (clazz.equals(SchedulerRecord.class) || clazz.equals(com.avos.backend.domain.linkbase.SchedulerRecord.class)) {
    		rowKey = SchedulerRecord.getDefaultRowKey(id);
    	}
    	else {
    		logger.error(String.format("AvosHBaseDao.query:  can't find rowKey generator for class = %s",
    				clazz.toString()));
    	}
		return query(clazz, rowKey);
  
    }
    
    
    /* query by multiple rk. */
    @SuppressWarnings("unchecked")
	public <T> List<T> query(Class<T> clazz, byte[][] rowKeys)
    {
    	// Converted types are fetched as their HBase type by a recursive call, then mapped item by
    	// item with lambdaj. An empty or null result, or an unsupported class, returns null rather
    	// than an empty list.
    	if (clazz.equals(Content.class))
    		return (List<T>)this.contentRepository.readByRowKeys(rowKeys, Content.getDefaultColumnFamily());
    	else if (clazz.equals(Screenshot.class))
    		return (List<T>)this.screenshotRepository.readByRowKeys(rowKeys, Screenshot.getDefaultColumnFamily());
    	else if (clazz.equals(com.avos.backend.domain.fetcher.Content.class)) {
    		List<Content> contents = query(Content.class, rowKeys);
    		if (contents != null && contents.size() > 0)
    			return (List<T>)Lambda.extract(contents, Lambda.on(Content.class).toRdsContent());
    	}
    	else if (clazz.equals(SchedulerRecord.class))
    		return (List<T>)this.schedulerRecordRepository.readByRowKeys(rowKeys, SchedulerRecord.getDefaultColumnFamily());
    	else if (clazz.equals(com.avos.backend.domain.linkbase.SchedulerRecord.class)) {
    		List<SchedulerRecord> recs = query(SchedulerRecord.class, rowKeys);
    		if (recs != null && recs.size() > 0)
    			return (List<T>)Lambda.extract(recs, Lambda.on(SchedulerRecord.class).toRdsSchedulerRecord());
    	}
    	
    	return null;
    }

    /* Query by multiple rk-specific plaintext keys. */

    public <T> List<T> query(Class<T> clazz, String[] ids)
    {
    	// Calls a method named getDefaultRowKey on clazz for each id, keeping the ids' order, then
    	// hands the resulting key array to the multi-key query.
    	Closure keyCreator = Lambda.closure().of(clazz, "getDefaultRowKey", Lambda.var(String.class));
    	List<byte[]> results = (List<byte[]>) keyCreator.each(Utils.toList(ids));
    	byte[][] rowKeys = Utils.<byte[]>toArray(byte[].class, results);
    	return query(clazz, rowKeys);
    }

    /* ====================== UPDATE and CREATE operations ==================*/
  
    public <T> void update(T t)
    {
    	// Dispatches with instanceof, so subclasses of the listed types match too. Converted types
    	// become their HBase form before the write, and any other object is silently ignored.
    	if (t instanceof Content) {
    		Content c = (Content)t;
    		this.contentRepository.update(c);
    	}
    	else if (t instanceof com.avos.backend.domain.fetcher.Content)
    		this.contentRepository.update(((com.avos.backend.domain.fetcher.Content)t).toHBaseContent());
    	else if (t instanceof Screenshot)
    		this.screenshotRepository.update((Screenshot)t);
    	else if (t instanceof AvScreenshot)
    		this.screenshotRepository.update(new Screenshot((AvScreenshot)t));
    	else if (t instanceof SchedulerRecord)
    		this.schedulerRecordRepository.update((SchedulerRecord)t);
    	else if (t instanceof com.avos.backend.domain.linkbase.SchedulerRecord) 
    		this.schedulerRecordRepository.update(new SchedulerRecord((com.avos.backend.domain.linkbase.SchedulerRecord)t));
    }
	
    /**
     * Matches the element class by equality. For converted types every element is mapped to its
     * HBase form with lambdaj and the whole list is written in one repository call; unsupported
     * classes write nothing.
     */
    @SuppressWarnings("unchecked")
	public <T> void updateAll(Class<T> clazz, List<T> list)
    {
    	if (clazz.equals(Content.class))
    		this.contentRepository.update((List<Content>)list);
    	else if (clazz.equals(com.avos.backend.domain.fetcher.Content.class))
    		this.contentRepository.update(Lambda.extract(list, Lambda.on(com.avos.backend.domain.fetcher.Content.class).toHBaseContent()));
    	else if (clazz.equals(Screenshot.class)) 
    		this.screenshotRepository.update((List<Screenshot>)list);
    	else if (clazz.equals(AvScreenshot.class)) 
    		this.screenshotRepository.update(Lambda.extract(list, Lambda.on(AvScreenshot.class).toHBaseScreenshot()));
    	else if (clazz.equals(SchedulerRecord.class)) 
    		this.schedulerRecordRepository.update((List<SchedulerRecord>)list);
    	else if (clazz.equals(com.avos.backend.domain.linkbase.SchedulerRecord.class)) 
    		this.schedulerRecordRepository.update(Lambda.extract(list, Lambda.on(com.avos.backend.domain.linkbase.SchedulerRecord.class).toHBaseSchedulerRecord()));
    }

    /**
     * Creation takes the same write path as update, so both behave alike for every type.
     */
    public <T> void create(T t)
    {
    	this.update(t);
    }
  
    

    /* ====================== INDEX SCANNERS ==============*/
    public List<ContentIndex> scanKeywordIndexes(List<String> md5List, String pfx, Integer batchSize)
    {
    	// Builds one row-key prefix from each md5 and pfx, then scans the "kwd" index rows under
    	// any of these prefixes.
    	List<byte[]> prefixByteList = new ArrayList<byte[]>(md5List.size());
    	for (String md5 : md5List) 
    		prefixByteList.add(RowKeyUtils.getRowKeyAll(md5, pfx));
    	
    	return this.contentIndexRepository.scanMultiVersionsByPrefixFilters(prefixByteList, "kwd", false);
    }
    
    public List<ContentIndex> scanTagIndexes(String userId, List<String> md5List, String pfx, Integer batchSize)
    {
    	// Like the keyword scan, but each prefix also includes userId, so only that user's "tag"
    	// rows come back.
    	List<byte[]> prefixByteList = new ArrayList<byte[]>(md5List.size());
    	for (String md5 : md5List) 
    		prefixByteList.add(RowKeyUtils.getRowKeyAll(userId, md5, pfx));
    	
    	return this.contentIndexRepository.scanMultiVersionsByPrefixFilters(prefixByteList, "tag", false);
    }
 
    /* ====================== INDEX CREATORS and DELETORS ==============*/
    public List<String> createIndexes(Content c)
    {
    	return createIndexes(c.getMd5(), c.getTitle(), c.getArticleText(), c.getUrl());
    }

    /**
     * Tag-indexes a Content for one user, with title, url and md5 taken from the content and tags
     * from the caller.
     */
    public List<String> createIndexes(String userId, Content c, List<String> tags, boolean reindex)
    {
    	return createIndexes(userId, c.getMd5(), c.getTitle(), tags, c.getUrl(), reindex);
    }

    /**
     * Indexes each distinct token of three or more characters under md5 and returns the tokens
     * written. For "Go running dogs" it indexes "run" and "dog" but skips "go". If no token
     * qualifies, nothing is deleted or written.
     */
    public List<String> createIndexes(String md5, String title, String articleText, String url)
    {
    	// A null title or article text joins the string as the word "null", which is then
    	// tokenized like any other word.
    	String text = title + " " + articleText;
    	List<String> indexedTokens = new ArrayList<String>();
    	List<String> tokens = new ArrayList<String>(new HashSet<String>(tokenizer.getTokens(text)));
    	if (tokens.size() > 0) {
    		List<ContentIndex> indexes = new ArrayList<ContentIndex>(tokens.size());
    		for (String token : tokens) {
    			if (token.length() > 2) { // ignore tiny tokens
    				ContentIndex idx = new ContentIndex();
    				idx.setToken(token);
    				idx.setUrl(url);
    				idx.setMd5(md5);
    				idx.setTitle(title);
    				indexes.add(idx);
    				indexedTokens.add(token);
    				System.out.println("Creating keyword index = " + idx.getId("kwd"));
    			}
    		}
    		
    		// create index records.
    		if (indexes.size() > 0) {
    			// Old keyword rows for this md5 are deleted first, so tokens no longer in the text
    			// leave no stale rows.
    			this.contentIndexRepository.deleteByPrefix(md5, "kwd");
    			this.contentIndexRepository.update(indexes, "kwd");
    		}
    	}
    	
    	return indexedTokens;
    }

    /**
     * Writes one tag row per tag as given, with no tokenizing, length check or deduplication, and
     * returns the tags written. Null or empty tags write nothing, even with reindex set, so
     * earlier tag rows remain.
     */
    public List<String> createIndexes(String userId, String md5, 
    		String title, List<String> tags, String url, boolean reindex)
    {
    	List<String> indexedTokens = new ArrayList<String>();
    	if (tags != null && tags.size() > 0) { 
    		List<ContentIndex> tagIndexes = new ArrayList<ContentIndex>(tags.size());
    		for (String tag : tags) {
    			ContentIndex idx = new ContentIndex();
    			idx.setUserId(userId);
    			idx.setToken(tag);
    			idx.setUrl(url);
    			idx.setMd5(md5);
    			idx.setTitle(title);
    			tagIndexes.add(idx);
    			indexedTokens.add(tag);
    			System.out.println("Creating tag index = " + idx.getId("tag"));
    		}
    		
    		// With reindex, the user's existing tag rows for this md5 are removed before writing,
    		// so dropped tags disappear. Without it, earlier rows for tags missing from this list
    		// remain.
    		if (reindex)
    			this.contentIndexRepository.deleteByPrefix(RowKeyUtils.createIdAll(userId, md5), "tag");
    		this.contentIndexRepository.update(tagIndexes, "tag");
    	}
    	
    	return indexedTokens;
    }
}

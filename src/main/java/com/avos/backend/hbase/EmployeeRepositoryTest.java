/*
 * Tests the HBase-backed DAO against the relational DAO inside a Spring test context, and copies
 * data from one store to the other. Four Employee fixtures are stored before each test. The two
 * @Test methods walk the relational Content and AvScreenshot tables in consecutive id windows,
 * convert each row to its HBase type, and write the rows in batches while logging per-window and
 * cumulative throughput with time-left estimates. The other public methods are not annotated as
 * tests; they probe single-record round trips, build and prefix-scan keyword and tag indexes over
 * fixed sample pages, and start an index build into a temporary directory. The migration loops all
 * read the same four injected window settings.
 */
package com.avos.backend.hbase;

import ch.lambdaj.Lambda;

import com.avos.backend.dao.AvosDao;
import com.avos.backend.dao.query.QueryBuilder;
import com.avos.backend.domain.fetcher.AvScreenshot;
import com.avos.backend.domain.fetcher.Content;
import com.avos.backend.fingerprint.CommonTokenizer;
import com.avos.backend.hbase.domain.ContentIndex;
import com.avos.backend.hbase.domain.SchedulerRecord;
import com.avos.backend.hbase.domain.Screenshot;
import com.avos.backend.hbase.persistence.repository.Repository;
import com.avos.backend.hbase.persistence.repository.RepositoryFactory;
import com.avos.backend.util.DateUtils;
import com.avos.backend.util.SshPortForwarding;
import com.avos.backend.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@Component
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("/hbase2-test-context.xml")
public class
	EmployeeRepositoryTest {
	/**
	 * One logger per instance, named after the runtime class; the migration loops write each
	 * progress line both here and to standard output.
	 */
	Logger logger=LoggerFactory.getLogger(this.getClass().getName());
	
	/**
	 * Used only in setUp, to build the Employee repository for each test.
	 */
	@Autowired
	private RepositoryFactory repositoryFactory;
	
	@Autowired
	AvosDao avosDao;
		
	@Autowired
	AvosHBaseDao avosHBaseDao;		
	
	@Autowired
	SshPortForwarding forwarding;		
	
	/**
	 * First relational id of the first window; window i covers ids from startindex +
	 * iterationsize*i up to, but not including, the next window's start.
	 */
	@Value("$hbase{migration.startindex}")
	private Integer migrationStartIndex;
	
	/**
	 * Number of id windows each migration loop processes; zero makes the loop body never run, and
	 * only the summary line is printed.
	 */
	@Value("$hbase{migration.iterations}")
	private Integer migrationIterations;
	
	/**
	 * Width of each id window, and also the row limit passed to avosDao.query, so one window never
	 * returns more rows than this.
	 */
	@Value("$hbase{migration.iterationsize}")
	private Integer migrationIterationSize;
	
	/**
	 * Batch size for updateAll: the pending list is written and cleared whenever its size is a
	 * multiple of this value, so it must be nonzero or the modulo throws ArithmeticException.
	 */
	@Value("$hbase{migration.flushsize}")
	private Integer migrationFlushSize;	
	
	private Repository<Employee> employeeRepository;
	
    /**
     * Each fixture gets its id from a freshly created Random, so ids change on every run and with
     * every new test instance; the remaining arguments are fixed values passed straight to the
     * constructor.
     */
    Employee joe = new Employee(Long.valueOf((new Random().nextLong())), 
			"Joe", "Random", Employee.StatusEnum.FULL_TIME, Employee.StatusEnum.FULL_TIME, -2401053088876216593L, (short) -8531, (char)0x63, -889275714);

	Employee foo = new Employee(Long.valueOf((new Random().nextLong())), 
			"Foo",  "Bar", Employee.StatusEnum.PART_TIME, Employee.StatusEnum.PART_TIME, -6066929601824707635L, (short) -16657, (char)0x61, -1431655766);
			
	/**
	 * This fixture passes null for both status arguments, so it exercises storing an Employee with
	 * no enum values set.
	 */
	Employee walter = new Employee(Long.valueOf((new Random().nextLong())), 
			"Sam",  "Sample", null, null, -2459565876494606883L, (short) -21846, (char)0x30, -1145324613);

	Employee bill = new Employee(Long.valueOf((new Random().nextLong())), 
			"Bill",  "Contractor", Employee.StatusEnum.CONTRACTOR, Employee.StatusEnum.CONTRACTOR, -3689348814741910324L, (short) -17477, (char)0x7a, -286331154);

    @Before
    public void setUp(){       
        // JUnit builds a new test instance for each test method, so the fixtures and their random
        // ids are new each time, and these four creates run before every test.
        employeeRepository  = repositoryFactory.createRepository(Employee.class);            
        employeeRepository.create(joe);
        employeeRepository.create(foo);
        employeeRepository.create(walter);
        employeeRepository.create(bill);
    }
    
    /**
     * Round trip for one md5: it loads the relational Content, writes it with update, reads it
     * back as the HBase type, and converts it back. The hashCode and equals results are discarded,
     * so this half only shows whether the calls throw. contents.get(0) throws
     * IndexOutOfBoundsException when no row matches.
     */
    public void wtf() throws Exception{
    	String md5="00061a0a9a3817c785900dc467e13072";
    	List<Content> contents=avosDao.query(Content.class, new Object[]{"md5", md5});
    	Content cc1=contents.get(0);
    	avosHBaseDao.update(cc1);
    	com.avos.backend.hbase.domain.Content hc=avosHBaseDao.query(com.avos.backend.hbase.domain.Content.class, md5);
    	Content cc2=hc.toRdsContent();
    	cc1.hashCode();
    	cc2.hashCode();
    	cc1.equals(cc2);
    	
    	// The second half reads the newest relational Content for a url_md5, converts it, stores
    	// it with create, then reads it back by md5 both as the HBase type and as the relational
    	// type, printing the ids and the equality result at each step.
    	md5="6d8451af0c0f32acd7175c9d8e3a9f21";
    	SchedulerRecord rec=avosHBaseDao.query(SchedulerRecord.class, md5);
    	QueryBuilder query = new QueryBuilder();
		// The :url_md5 placeholder is bound through parameter, and the descending fetchTime order
		// makes results.get(0) the most recent fetch; at most 100 rows come back.
		query.select("c").from("Content c").where("url_md5 = :url_md5")
				.parameter("url_md5", "c73639b28fc5607c4796333da1319d7a").orderBy("c.fetchTime desc");
		List<Content> results =avosDao.query(Content.class, query, 0, 100);
		if(results!=null && results.size()>0){
			Content c=results.get(0);
			System.out.println(String.format("RDS id of %s = %d", c.getMd5(), c.getId()));
			com.avos.backend.hbase.domain.Content c2=c.toHBaseContent();
			System.out.println(String.format("HBase id of %s = %d", c2.getMd5(), c2.getOldId()));
			// The row is read back using the md5 of the converted c2, so the printed old id shows
			// what the HBase copy kept of the relational id.
			avosHBaseDao.create(c);
			com.avos.backend.hbase.domain.Content c3=avosHBaseDao.query(com.avos.backend.hbase.domain.Content.class, c2.getMd5());
			System.out.println(String.format("HBase prime id of %s = %d", c3.getMd5(), c3.getOldId()));
			Content c4=avosHBaseDao.query(Content.class, c3.getMd5());
			System.out.println(String.format("HBase prime (RDS) id of %s = %d", c4.getMd5(), c4.getId()));
			System.out.println(String.format("c==c4 ? \"%s\"", c.equals(c4)));
		}
    }
    
    /**
     * Builds keyword and tag indexes for seven fixed sample pages, then runs prefix scans over
     * them and prints what matched. Each data row holds md5, url, title, HTML body and a
     * comma-separated tag list; the last row has an empty tag list.
     */
    public void index() throws Exception{
    	
    	String[][] data=new String[][]{
    			{
    	    			"0e3b8bbed1da64498996124e46b34c8b",
    	    			"http://www.fuelly.com/",
    	    			"Fuelly | Share and Compare Your MPG",
    	    			"<p>Fuelly is a site that lets you track, share, and compare your gas mileage. Simply sign up, add your car, SUV, or motorcycle, and begin calculating your gas mileage. To date, 63,445 Fuelly users have tracked 1,711,829 fuel-ups in 86,639 vehicles over 481,796,163 miles of driving.</p><p>Fuelly helps you calculate your vehicle\"s fuel economy. Tracking your usage over time can help you monitor changes to your driving habits (many of our Tips can help too) and keep tabs on the health of your vehicle (Sudden dip in economy? Perhaps it\"s time for service.)</p><p>All data on Fuelly is public, so you can compare fuel economy among your friends or anyone else using the site. You can also compare different makes and models, years, engine types, and configurations (this is especially useful if you\"re shopping for a new vehicle and want to see real-world economy figures). Our top ten list of most popular models is shown below.</p><p>Join Fuelly, add your vehicles, and check out our mobile interface for adding your fuel-ups right at the pump.</p>",
    	    			"auto,car,mercedes"
    			},
    			{
    	    			"0ecbf710bd0ad065a4f94627de069b70",
    	    			"http://www.terrapass.com/",
    	    			"TerraPass | Fight global warming, reduce your carbon footprint",
    	    			"<p>TreeHugger selects TerraPass as Best Carbon Offset Provider for the Best of Green 2010</p><p>Join hundreds of other companies that offset their emissions with TerraPass.</p><p>Our air travel calculator uses the latest and most accurate data to estimate your footprint</p>",
    	    			"auto,car,mercedes"
    			},
    			{
    	    			"54f6e673737ff1096adf0ae85a49045f",
    	    			"http://www.betterplace.com/",
    	    			"Better Place | The Global Provider of EV Networks and Services.",
    	    			"<p>Watch SBS \u00a0Dateline video on Shai Agassi, who believes his Better Place company can turn the dream of mass-selling electric cars into reality.\u00a0</p><p>This year celebrates the 125th anniversary of the first car, invented by Carl Benz in Mannheim, Germany. \u00a0As part of the celebration, the city named its first ever Bertha-Carl Benz Award recipient, Shai Agassi, for his contributions to the industry. \u00a0</p>",
    	    			"auto,car"
    			},
    			{
    					"9fcfc4d28daf66f9d332040d13025228",
    	    			"http://mymilemarker.com/",
    	    			"My Mile Marker",
    	    			"<p>Tell us whenever you fill up your vehicle with fuel, and answer a few simple questions. We\"ll take care of the rest.</p><p>See charts of your distance traveled over time, and compare it to your fuel economy. All in a nice, easy-to-read format.</p><p>Use our mobile site at mymilemarker.com/m to enter data right from your phone, or message us with Twitter.</p>",
    	    			"auto,car"
    			},
    			{
    					"a08aa15d4146d264dc39578693529d24",
    	    			"http://www.kijiji.com/",
    	    			"Savannah Classifieds - Free Classifieds Ads for Savannah, Georgia at eBay Classifieds (Kijiji).",
    	    			"<p>Australia\u00a0\u00a0\u00a0 Austria\u00a0\u00a0\u00a0 Belgium\u00a0\u00a0\u00a0 Canada\u00a0\u00a0\u00a0 People\"s Republic of China\u00a0\u00a0\u00a0 Denmark\u00a0\u00a0\u00a0 France\u00a0\u00a0\u00a0 Germany\u00a0\u00a0\u00a0 Hong Kong\u00a0\u00a0\u00a0 India\u00a0\u00a0\u00a0 Ireland\u00a0\u00a0\u00a0 Italy\u00a0\u00a0\u00a0 Japan\u00a0\u00a0\u00a0 Netherlands\u00a0\u00a0\u00a0 New Zealand\u00a0\u00a0\u00a0 Poland\u00a0\u00a0\u00a0 Singapore\u00a0\u00a0\u00a0 South Africa\u00a0\u00a0\u00a0 Spain\u00a0\u00a0\u00a0 Switzerland\u00a0\u00a0\u00a0 Republic of China (Taiwan)\u00a0\u00a0\u00a0 Turkey\u00a0\u00a0\u00a0 United Kingdom\u00a0\u00a0\u00a0 Cars & Motors:\u00a0 Denmark\u00a0\u00a0\u00a0 France\u00a0\u00a0\u00a0 Germany\u00a0\u00a0\u00a0 Italy\u00a0\u00a0\u00a0 European Union\u00a0\u00a0\u00a0 Romania\u00a0\u00a0</p>",
    	    			"auto"
    			},
    			{
    					"b289c8e8bfcafd1ac970c15806641d0f",
    	    			"http://www.gasbuddy.com/gb_gastemperaturemap.aspx",
    	    			"USA National Gas Price Heat Map - GasBuddy.com",
    	    			"<p>Now you can see what gas prices are around the country at a glance. Areas are color coded according to their price for the average price for regular unleaded gasoline. Click here for the Canada National Gas Price Heat Map.</p>",
    	    			"auto"
    			},
    			{
    					"e0022d0576148ea07f9796b2460b1dcd",
    	    			"http://www.backwoodshome.com/articles2/yago104.html",
    	    			"Australia:  10 day survival pack for your vehicle for just $25  by Jeffrey Yago, P.E., CEM   Issue #104",
    	    			"<p>mount mountain Montana Mahout Mahalo Canada It seems like every winter there are news stories of people getting stranded for weeks in bad weather while driving through the many remote areas of our country. In fact, this past winter, our nation held its breath waiting for news of James Kim and his family who got lost traveling the snowy roads of Josephine County in Oregon, not far from where this magazine is published. While his wife and daughters, who stayed with their vehicle, were eventually found alive, he succumbed to the cold as he hiked through snow looking for help for his family. And there are also many cases of people trapped for days in their vehicles after skidding over a bridge embankment, even though they were only a few hundred feet from a busy highway.</p><p>I have written many articles about how to prepare your home for a power outage or national emergency, but today I want to address how to be prepared for an emergency when traveling in your car or truck.</p><p>Warmth, of course, is a major concern in cold",
    	    			""
    			},
    			
    	};
    	
    	// Used only to print each page's tokens for comparison; the stored indexes come from
    	// createIndexes, which does its own tokenizing.
    	CommonTokenizer tokenizer=new CommonTokenizer();
    	
    	
    	// Fixed user id, used only as a string to scope the tag scans; createIndexes does not
    	// receive it.
    	Long userId=901483L;
    	Set<String> totalTokens=new HashSet<String>();
    	List<String> md5List=new ArrayList<String>();    	
    	List<String> addedTokens=null;
    	
    	for(String[]args:data){    		
    		// Title and body joined by one space form the text whose tokens are printed.
    		String pre=args[2]+" "+args[3];    		
    		
    		md5List.add(args[0]);
    		// The HashSet removes repeated tokens, and copying into an ArrayList gives a list that
    		// Lambda.sort can order for printing.
    		List<String> tokens=new ArrayList<String>(new HashSet<String>(tokenizer.getTokens(pre)));    		
    		addedTokens=new ArrayList<String>();    		
    		
    		System.out.println("==================================");
    		System.out.println(String.format("MD5    =  %s", args[0]));
    		System.out.println(String.format("String = \"%s\"", pre));    		
    		System.out.println(String.format("Tokens =  %s", Lambda.joinFrom(Lambda.sort(tokens, Lambda.on(String.class)), " | ")));

    		// Tags are split on commas before indexing. The tokens reported as added by each call
    		// are merged into totalTokens, so the later summary shows the union across all seven
    		// pages.
    		addedTokens=avosHBaseDao.createIndexes(args[0], args[2], args[3], Utils.stringSplitRemoveEmptyEntries(args[4], ",", true, true), args[1], true);
    		totalTokens.addAll(addedTokens);
    		System.out.println(String.format("Indexes added for %s:  %s", args[0], Lambda.joinFrom(Lambda.sort(addedTokens, Lambda.on(String.class)), " | ")) );    		    			
    		Thread.sleep(100); //sleep for 100ms between items
    		System.out.println("");
    		System.out.println("");
    	}
    	
    	// The prefixes grow from two letters to whole words, so the printed hits show how matches
    	// narrow as a prefix lengthens.
    	List<String> searchKeywordPrefixes=Utils.asList(new String[]{"mo", "mou", "ma", "mah", "mahout", "cou", "cana", "canada", "austria", "australia"});
    	// "mercedesss" is longer than the tag "mercedes" in the data.
    	List<String> searchTagPrefixes=Utils.asList(new String[]{"au", "car", "merc", "mercedesss"});
    	List<ContentIndex> indexes=null;
		// Sorted once so the all-tokens line lists every added token alphabetically.
		List<String> totalSortedTokens=Lambda.sort(totalTokens, Lambda.on(String.class));
		System.out.println(String.format("all tokens = %s", Lambda.joinFrom(totalSortedTokens, "|")));
    	for(String search:searchKeywordPrefixes){
    		// Each scan is limited to the seven md5s indexed above; the third argument is passed
    		// as null.
    		indexes=avosHBaseDao.scanKeywordIndexes(md5List, search, null);    		
    		if(indexes!=null && indexes.size()>0){
    			// Lambda.joinFrom(indexes) returns a proxy, and calling getToken on it joins the
    			// token of every matched index into one string.
    			System.out.println(String.format("'%s' found keywords = %s", search, Lambda.joinFrom(indexes).getToken()));
    			// foundMd5s has one entry per index hit, so one content's md5 repeats when several
    			// of its tokens match the prefix.
    			List<String> foundMd5s=Lambda.sort(Lambda.extract(indexes,Lambda.on(ContentIndex.class).getMd5()), Lambda.on(String.class));
    			// Passing the hits through a HashSet first collapses only the entries that
    			// ContentIndex.equals treats as equal. Printing both lists next to each other
    			// shows how many hits were repeats.
    			List<String> dedupedMd5s=Lambda.sort(Lambda.extract(new ArrayList<ContentIndex>(new HashSet<ContentIndex>(indexes)),Lambda.on(ContentIndex.class).getMd5()), Lambda.on(String.class));
    			System.out.println(String.format("'%s' found %d contents, but %d distinct contents = %s (vs %s)", search, indexes.size(),  dedupedMd5s.size(), Lambda.joinFrom(dedupedMd5s, ","), Lambda.joinFrom(foundMd5s, ",")));
    		}else{
    			System.out.println(String.format("'%s' found no keyword matches",search));
    		}
    	}
    	
    	for(String search:searchTagPrefixes){
    		// Tag scans take the user id string as well as the md5 list, unlike the keyword scans.
    		indexes=avosHBaseDao.scanTagIndexes(userId.toString(), md5List, search, null);
    		if(indexes!=null && indexes.size()>0){
    			System.out.println(String.format("'%s' found tags = %s", search, Lambda.joinFrom(indexes).getToken()));
    			List<String> foundMd5s=Lambda.sort(Lambda.extract(indexes,Lambda.on(ContentIndex.class).getMd5()), Lambda.on(String.class));
    			List<String> dedupedMd5s=Lambda.sort(Lambda.extract(new ArrayList<ContentIndex>(new HashSet<ContentIndex>(indexes)),Lambda.on(ContentIndex.class).getMd5()), Lambda.on(String.class));    			
    			System.out.println(String.format("'%s' found %d contents, but %d distinct contents = %s (vs %s)", search, indexes.size(),  dedupedMd5s.size(), Lambda.joinFrom(dedupedMd5s, ","), Lambda.joinFrom(foundMd5s, ",")));
    		}else{
    			System.out.println(String.format("'%s' found no tag matches",search));
    		}
    	}    	    	
    }
    
    /**
     * The directory name is the current ticks as 16 hex digits; ticks of 255 give
     * /tmp/solr.00000000000000ff. Each run therefore writes into a new directory.
     */
    public void testSolr() throws Exception{
    	Long now=DateUtils.nowAsTicks();
    	String dir=String.format("/tmp/solr.%016x", now);
    	SolrIndex.main(new String[]{"prod_content", dir, "1" });
    }
    
    /**
     * Looks up Content rows for one url_md5, newest first, up to 100 rows. The count is printed
     * only when rows are found, and nothing is asserted.
     */
    public void testDao(){    	
    	QueryBuilder query = new QueryBuilder();
		query.select("c").from("Content c").where("url_md5 = :url_md5")
				.parameter("url_md5", "bde344064dc99424033f1d39a0e63a11").orderBy("c.fetchTime desc");
		List<Content> results =avosDao.query(Content.class, query, 0, 100);
		if(results!=null && results.size()>0){
			System.out.println(String.format("Found %d items; expected 1", results.size()));
		}    		
    }
    
    public void compare(){
    }
    
		    			
	/**
	 * Copies relational Content rows into HBase one id window at a time, writing them in batches
	 * of the flush size and logging timings and estimates after each window.
	 */
	@Test
	public void  testPartialMigrateContent(){
    	// The Integer fields are unboxed here, so a missing property value would throw
    	// NullPointerException before anything is queried.
    	int idStart=migrationStartIndex;
    	int size=migrationIterationSize;    	
    	int iterations=migrationIterations;
    	
    	int cumulative=0;
    	String detail=null;
    	StringBuilder sb=new StringBuilder();
    	
    	long tsStart=DateUtils.nowAsTicks();
    	for(int i=0;i<iterations;i++){
    		
    		// Example: startindex 1000 and iterationsize 500 give the window 2000 to 2500 for i =
    		// 2.
    		int start=idStart+size*i;
    		int end=start+size;
    		
	    	long s1=DateUtils.nowAsTicks();
			// With both conditions applied, id >= start and id < end make each window half-open,
			// so consecutive windows neither overlap nor leave gaps.
			QueryBuilder q=new QueryBuilder().select("c").from("Content c").where(String.format("id >= %d", start)).where(String.format("id < %d", end));
			List<com.avos.backend.domain.fetcher.Content> results=avosDao.query(com.avos.backend.domain.fetcher.Content.class, q, 0, migrationIterationSize);    			
			long s2=DateUtils.nowAsTicks();
	    	
			
	    	detail=String.format("Querying avosDao for maximum of %d items in %dms, found %d items", migrationIterationSize, (s2-s1),results.size() );
			// sb is reset per window; it gathers this window's flush timings and total so they go
			// to the log as one line.
			sb.setLength(0);
			System.out.println(detail);
			logger.info(detail);
			
			
			List<com.avos.backend.hbase.domain.Content> hbContents=new ArrayList<com.avos.backend.hbase.domain.Content>(results.size());
			// Keeps the "Flushing N in" header to one print per window; each later batch appends
			// only its milliseconds.
			boolean flushOnce=false;
			for(com.avos.backend.domain.fetcher.Content db:results){
				// Null rows are not converted, but they still reach the size check below.
				if(db!=null){
					com.avos.backend.hbase.domain.Content hb=db.toHBaseContent();
					hbContents.add(hb);
				}
				// With a flush size of 100, a batch is written after the 100th, 200th, ...
				// converted row, and the list is cleared after each write so each batch is written
				// only once.
				if(hbContents.size() % migrationFlushSize==0){
					long s3=DateUtils.nowAsTicks();
	    			avosHBaseDao.updateAll(com.avos.backend.hbase.domain.Content.class, hbContents);		    			
	    			long s4=DateUtils.nowAsTicks();
	    			

	    			if(!flushOnce){
	    				detail=String.format("Flushing %d in ", migrationFlushSize);
	    				System.out.print(detail);
	    				sb.append(detail);
	    				flushOnce=true;
	    			}
	    			detail=String.format("%dms...", (s4-s3));
	    			System.out.print(detail);
	    			sb.append(detail);
					hbContents.clear();		    			
				}
			}
			// Writes whatever is left after the last full batch: 250 rows with a flush size of 100
			// give two batch writes and then 50 here. When the count is an exact multiple, the
			// list is empty at this point.
			avosHBaseDao.updateAll(com.avos.backend.hbase.domain.Content.class, hbContents);	
			
			// Counts the rows actually returned, not the window width, so sparse id ranges add
			// less than iterationsize.
			cumulative+=results.size();			
			long delta=(DateUtils.nowAsTicks() - s1);
	    	detail=String.format("%1$.2f total seconds",delta/1000.0d);
	    	System.out.println(detail);
	    	sb.append(detail);
	    	logger.info(sb.toString());
	    	
			// Rows per second for this window, since delta is in milliseconds: 500 rows in 2000 ms
			// gives 250.
			double rate=(((double)results.size()/(double)delta)*1000);
			
			long delta2=(DateUtils.nowAsTicks() - tsStart);
			// Cumulative rows per second since the first window. It is zero while no rows have
			// been found yet, and the window rate is then used instead.
			double rate2=(((double)cumulative/delta2)*1000);
			if(rate2==0)
				rate2=rate;
			
			// time left...
			long left1=(iterations - (i+1))*size;				
			// left1 is the width of the windows still to run, and tleft1 is the seconds left at
			// the cumulative rate: 10 windows after i = 3, with width 500, leave 3000 records,
			// which is 12 s at 250 rec/sec.
			double tleft1=left1/rate2;			
			// Splits seconds into hours, minutes and seconds: 3725 s gives 1 h, 125 % 60 / … 2 min
			// and 5 s.
			long hr1=(long)(tleft1/3600);
			long min1=(long)(tleft1 % 3600)/60;
			long sec1=(long)tleft1 % 60;
			
			// (i+1)*size + idStart equals this window's end, so left2 is 95000000 minus end, a
			// countdown to that fixed id.
			long left2=95000000-(i+1)*size - idStart;				
			double tleft2=left2/rate2;			
			long hr2=(long)(tleft2/3600);
			long min2=(long)(tleft2 % 3600)/60;
			long sec2=(long)tleft2 % 60;			
			// The %s conversions print the long values the same way %d would.
			detail=String.format("Updated %d (%d-%d) @ %d rec/sec, %d rec/sec cumulative.  %sh:%sm:%ss left for %d records, %sh:%sm:%ss left for %d records):", size,start, end,(long)rate,(long)rate2, hr1, min1, sec1,left1, hr2, min2, sec2,left2);
			System.out.println(detail);
			logger.info(detail);
    	}
    	long delta=(DateUtils.nowAsTicks() - tsStart);
    	// idStart + total is the end of the last window, so the summary reports the planned id
    	// range whatever number of rows was actually found.
    	long total=size*iterations;
    	double rate=(((double)cumulative/(double)delta)*1000);    	
		// Splits elapsed milliseconds into parts: 3,725,000 ms gives 1 h, 2 min and 5 s.
		long hr1=(long)(delta/3600000);
		long min1=(long)(delta % 3600000)/60000;
		long sec1=(long)(delta/1000) % 60;
		detail=String.format("Migrated %d records (%d to %d) in %dh:%dm:%ds (%f records/sec)", cumulative, idStart, idStart + total, hr1, min1, sec1, rate);
		// print does not end the line, so whatever is printed next starts on the same line.
		System.out.print(detail);	
		logger.info(detail);
		
	}						

	/**
	 * Same windowed loop as the Content migration, reading AvScreenshot rows and writing
	 * Screenshot objects. It reads the same four settings, so both methods cover the same id range
	 * in one run.
	 */
	@Test
	public void  testPartialMigrateScreenshot(){
    	int idStart=migrationStartIndex;
    	int size=migrationIterationSize;    	
    	int iterations=migrationIterations;
    	
    	int cumulative=0;
    	String detail=null;
    	StringBuilder sb=new StringBuilder();
    	
    	long tsStart=DateUtils.nowAsTicks();
    	for(int i=0;i<iterations;i++){
    		
    		int start=idStart+size*i;
    		int end=start+size;
    		
	    	long s1=DateUtils.nowAsTicks();
			// The window conditions are the same as for Content, applied here to the AvScreenshot
			// ids.
			QueryBuilder q=new QueryBuilder().select("s").from("AvScreenshot s").where(String.format("id >= %d", start)).where(String.format("id < %d", end));
			List<AvScreenshot> results=avosDao.query(AvScreenshot.class, q, 0, migrationIterationSize);    			
			long s2=DateUtils.nowAsTicks();
	    	
			
	    	detail=String.format("Querying avosDao for maximum of screenshot %d items in %dms, found %d items", migrationIterationSize, (s2-s1),results.size() );
			sb.setLength(0);
			System.out.println(detail);
			logger.info(detail);
			
			
			List<Screenshot> screenshots=new ArrayList<Screenshot>(results.size());
			boolean flushOnce=false;
			for(AvScreenshot db:results){
				if(db!=null){
					// Each non-null row is converted with toHBaseScreenshot before it joins the
					// pending batch.
					Screenshot ss=db.toHBaseScreenshot();
					screenshots.add(ss);
				}
				// The same modulo flush rule applies, with the same nonzero requirement on the
				// flush size.
				if(screenshots.size() % migrationFlushSize==0){
					long s3=DateUtils.nowAsTicks();
	    			avosHBaseDao.updateAll(Screenshot.class, screenshots);		    			
	    			long s4=DateUtils.nowAsTicks();
	    			

	    			if(!flushOnce){
	    				detail=String.format("Flushing %d in ", migrationFlushSize);
	    				System.out.print(detail);
	    				sb.append(detail);
	    				flushOnce=true;
	    			}
	    			detail=String.format("%dms...", (s4-s3));
	    			System.out.print(detail);
	    			sb.append(detail);
	    			screenshots.clear();		    			
				}
			}
			// Writes the remainder of the last partial batch for this window.
			avosHBaseDao.updateAll(Screenshot.class, screenshots);	
			
			cumulative+=results.size();			
			long delta=(DateUtils.nowAsTicks() - s1);
	    	detail=String.format("%1$.2f total seconds",delta/1000.0d);
	    	System.out.println(detail);
	    	sb.append(detail);
	    	logger.info(sb.toString());
	    	
			double rate=(((double)results.size()/(double)delta)*1000);
			
			long delta2=(DateUtils.nowAsTicks() - tsStart);
			double rate2=(((double)cumulative/delta2)*1000);
			if(rate2==0)
				rate2=rate;
			
			// time left...
			long left1=(iterations - (i+1))*size;				
			double tleft1=left1/rate2;			
			long hr1=(long)(tleft1/3600);
			long min1=(long)(tleft1 % 3600)/60;
			long sec1=(long)tleft1 % 60;
			
			// As in the Content loop, this equals 95000000 minus the end of the current window.
			long left2=95000000-(i+1)*size - idStart;				
			double tleft2=left2/rate2;			
			long hr2=(long)(tleft2/3600);
			long min2=(long)(tleft2 % 3600)/60;
			long sec2=(long)tleft2 % 60;			
			detail=String.format("Updated %d (%d-%d) @ %d rec/sec, %d rec/sec cumulative.  %sh:%sm:%ss left for %d records, %sh:%sm:%ss left for %d records):", size,start, end,(long)rate,(long)rate2, hr1, min1, sec1,left1, hr2, min2, sec2,left2);
			System.out.println(detail);
			logger.info(detail);
    	}
    	long delta=(DateUtils.nowAsTicks() - tsStart);
    	long total=size*iterations;
    	double rate=(((double)cumulative/(double)delta)*1000);    	
		long hr1=(long)(delta/3600000);
		long min1=(long)(delta % 3600000)/60000;
		long sec1=(long)(delta/1000) % 60;
		detail=String.format("Migrated %d records (%d to %d) in %dh:%dm:%ds (%f records/sec)", cumulative, idStart, idStart + total, hr1, min1, sec1, rate);
		System.out.print(detail);	
		logger.info(detail);		
    	
	}	
	
	
	
	
	/**
	 * Walks the Content windows like the migration, but first loads the HBase Content already
	 * stored for each window's md5s. It then appends the converted relational rows to that list
	 * and writes everything through the same batch logic.
	 */
	public void verify(){
    	int idStart=migrationStartIndex;
    	int size=migrationIterationSize;    	
    	int iterations=migrationIterations;
    	
    	int cumulative=0;
    	String detail=null;
    	StringBuilder sb=new StringBuilder();
    	
    	long tsStart=DateUtils.nowAsTicks();
    	for(int i=0;i<iterations;i++){
    		
    		int start=idStart+size*i;
    		int end=start+size;
    		
	    	long s1=DateUtils.nowAsTicks();
			QueryBuilder q=new QueryBuilder().select("c").from("Content c").where(String.format("id >= %d", start)).where(String.format("id < %d", end));
			List<com.avos.backend.domain.fetcher.Content> results=avosDao.query(com.avos.backend.domain.fetcher.Content.class, q, 0, migrationIterationSize);    			
			long s2=DateUtils.nowAsTicks();
	    	
			
	    	detail=String.format("Querying avosDao for maximum of %d items in %dms, found %d items", migrationIterationSize, (s2-s1),results.size() );
			sb.setLength(0);
			System.out.println(detail);
			logger.info(detail);
			
			
	    	// Collects one md5 per relational row; Utils.toArray turns them into a String array
	    	// for a multi-key HBase query.
	    	List<String> md5s=Lambda.extract(results, Lambda.on(com.avos.backend.domain.fetcher.Content.class).getMd5());
			List<com.avos.backend.hbase.domain.Content> hbContents=avosHBaseDao.query(com.avos.backend.hbase.domain.Content.class, Utils.toArray(String.class, md5s));
			
			// Because the list begins with the rows fetched from HBase, the modulo check counts
			// those too: with 30 fetched and a flush size of 100, the first write happens after 70
			// converted rows.
			boolean flushOnce=false;
			for(com.avos.backend.domain.fetcher.Content db:results){
				if(db!=null){
					com.avos.backend.hbase.domain.Content hb=db.toHBaseContent();
					hbContents.add(hb);
				}
				if(hbContents.size() % migrationFlushSize==0){
					long s3=DateUtils.nowAsTicks();
	    			avosHBaseDao.updateAll(com.avos.backend.hbase.domain.Content.class, hbContents);		    			
	    			long s4=DateUtils.nowAsTicks();
	    			

	    			if(!flushOnce){
	    				detail=String.format("Flushing %d in ", migrationFlushSize);
	    				System.out.print(detail);
	    				sb.append(detail);
	    				flushOnce=true;
	    			}
	    			detail=String.format("%dms...", (s4-s3));
	    			System.out.print(detail);
	    			sb.append(detail);
					hbContents.clear();		    			
				}
			}
			avosHBaseDao.updateAll(com.avos.backend.hbase.domain.Content.class, hbContents);	
			
			cumulative+=results.size();			
			long delta=(DateUtils.nowAsTicks() - s1);
	    	detail=String.format("%1$.2f total seconds",delta/1000.0d);
	    	System.out.println(detail);
	    	sb.append(detail);
	    	logger.info(sb.toString());
	    	
			double rate=(((double)results.size()/(double)delta)*1000);
			
			long delta2=(DateUtils.nowAsTicks() - tsStart);
			double rate2=(((double)cumulative/delta2)*1000);
			if(rate2==0)
				rate2=rate;
			
			// time left...
			long left1=(iterations - (i+1))*size;				
			double tleft1=left1/rate2;			
			long hr1=(long)(tleft1/3600);
			long min1=(long)(tleft1 % 3600)/60;
			long sec1=(long)tleft1 % 60;
			
			long left2=95000000-(i+1)*size - idStart;				
			double tleft2=left2/rate2;			
			long hr2=(long)(tleft2/3600);
			long min2=(long)(tleft2 % 3600)/60;
			long sec2=(long)tleft2 % 60;			
			detail=String.format("Updated %d (%d-%d) @ %d rec/sec, %d rec/sec cumulative.  %sh:%sm:%ss left for %d records, %sh:%sm:%ss left for %d records):", size,start, end,(long)rate,(long)rate2, hr1, min1, sec1,left1, hr2, min2, sec2,left2);
			System.out.println(detail);
			logger.info(detail);
    	}
    	long delta=(DateUtils.nowAsTicks() - tsStart);
    	long total=size*iterations;
    	double rate=(((double)cumulative/(double)delta)*1000);    	
		long hr1=(long)(delta/3600000);
		long min1=(long)(delta % 3600000)/60000;
		long sec1=(long)(delta/1000) % 60;
		detail=String.format("Migrated %d records (%d to %d) in %dh:%dm:%ds (%f records/sec)", cumulative, idStart, idStart + total, hr1, min1, sec1, rate);
		System.out.print(detail);	
		logger.info(detail);
	}
	
	
	/**
	 * Returns without asserting when Utils.isNullOrEmptyString holds for both values; any other
	 * pair goes to assertEquals, which fails with both values in its message.
	 */
	private static void assertEqualsString(String s1,String s2){
		if(Utils.isNullOrEmptyString(s1) && Utils.isNullOrEmptyString(s2))
			return ;		
		Assert.assertEquals(s1,s2);
	}
	
	private static void areEqual(com.avos.backend.hbase.domain.Content c1,Content c2){
		areEqual(c1,c2);
	}
}

/*
 * Checks small helpers on fixed inputs: DateTimeLogic's day, hour and minute formats and parsing,
 * ShardUtils' user shard, StackIDConvertor, StringUtils, MD5 hashing, CloudWatch datum building
 * and GlobalInformation's JSON round trip.
 */
package com.avos.backend.util;

import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.avos.backend.comm.GlobalInformation;
import com.avos.backend.fetcher.ScreenshotPolicy;
import com.avos.backend.logic.CloudWatch;
import com.avos.backend.logic.DateTimeLogic;
import com.avos.backend.logic.MD5Logic;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Assert;
import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void dateFormatsAndParsing() {
        // Months are zero-based in GregorianCalendar, so MARCH shows as 03; all times use the
        // JVM's default time zone.
        Date d = new GregorianCalendar(2013, Calendar.MARCH, 7, 9, 5).getTime();
        Assert.assertEquals("20130307", DateTimeLogic.formatDay(d));
        // Hour and minute come back as longs whose digits read yyyyMMddHH and yyyyMMddHHmm.
        Assert.assertEquals(2013030709L, DateTimeLogic.getHourAsLong(d));
        Assert.assertEquals(201303070905L, DateTimeLogic.getMinuteAsLong(d));
        Assert.assertEquals(d, DateTimeLogic.parseMinute(201303070905L));
        Assert.assertEquals(new GregorianCalendar(2013, Calendar.MARCH, 7, 9, 0).getTime(), DateTimeLogic.parseHour("2013030709"));
        // An unparsable day gives null, not an exception.
        Assert.assertNull(DateTimeLogic.parseDay("not a day"));
    }

    @Test
    public void shardOfUserId() {
        // md5("901483") mod 100, tens digit: as ShardUtils.main prints
        Assert.assertEquals(1, ShardUtils.shard(901483, null));
        Assert.assertEquals(0, ShardUtils.shard(6607598, null));
        for (int user = 1; user < 50; user++)
            Assert.assertTrue(ShardUtils.shard(user, 3) < 3);
    }

    @Test
    public void stackIdEncodeDecode() {
        Assert.assertEquals(2150L, StackIDConvertor.decode("LQLfFS"));
        Assert.assertEquals("LQLfFS", StackIDConvertor.encode(2150L));
    }

    @Test(expected = IllegalArgumentException.class)
    public void tooLongStackIdIsRefused() {
        // Seven characters, one more than the id above, are refused.
        StackIDConvertor.decode("LQLfFSx");
    }

    @Test
    public void stringHelpers() {
        Assert.assertTrue(StringUtils.isNullOrEmpty(""));
        // Whitespace is not trimmed: a single space is not empty.
        Assert.assertFalse(StringUtils.isNullOrEmpty(" "));
        Assert.assertEquals(Integer.valueOf(42), StringUtils.convertToInt("42"));
        Assert.assertNull(StringUtils.convertToInt("42px"));
        // UTF-8 byte count: 1 for a, 2 for é, 3 for the CJK character, 6 in all.
        Assert.assertEquals(6, StringUtils.getStringBytesLength("a\u00e9\u4e2d"));
        Assert.assertEquals(ScreenshotPolicy.values()[0], StringUtils.getScreenshotPolicy(ScreenshotPolicy.values()[0].name()));
        // An unknown name falls back to NEVER instead of throwing.
        Assert.assertEquals(ScreenshotPolicy.NEVER, StringUtils.getScreenshotPolicy("unknown"));
    }

    @Test
    public void md5CloudWatchDatumAndGlobalConfig() {
        // Lowercase hex of the MD5 of abc; the byte-array overload gives the same digest.
        Assert.assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Logic.computeMD5("abc"));
        Assert.assertEquals(MD5Logic.computeMD5("abc"), MD5Logic.computeMD5(new byte[] { 'a', 'b', 'c' }));

        MetricDatum datum = CloudWatch.createDatum("host1", "fetched", 3.0);
        Assert.assertEquals("fetched", datum.getMetricName());
        Assert.assertEquals("Count", datum.getUnit());
        Assert.assertEquals("hostname", datum.getDimensions().get(0).getName());
        Assert.assertEquals("host1", datum.getDimensions().get(0).getValue());

        GlobalInformation info = new GlobalInformation();
        info.setExpectedNodes("3");
        info.setQueueCapacity("1000");
        GlobalInformation back = GlobalInformation.getInstance(info.getGson());
        // Only the two fields that were set appear, with queueCapacity first.
        Assert.assertEquals("{\"queueCapacity\":\"1000\",\"expectedNodes\":\"3\"}", info.toString());
        Assert.assertEquals("3", back.getExpectedNodes());
        Assert.assertEquals("1000", back.getQueueCapacity());
    }
}

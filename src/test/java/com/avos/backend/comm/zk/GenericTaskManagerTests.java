/*
 * Holds only setup and teardown hooks with no test methods, so each test would get a banner print
 * first and a fixed pause afterwards.
 */
package com.avos.backend.comm.zk;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public class GenericTaskManagerTests {

    private String zkAddress = "10.18.109.114:2181";

    @Before
    public void setUp() throws Exception {
        System.out.println("################## begin to testCase ####################");
    }

    @After
    public void tearDown() throws Exception {
        try {
            // 60000 ms is one minute; an interrupt fails the test.
            Thread.sleep(60000);
        } catch (InterruptedException ex) {
            Assert.fail("InterruptedException occurred while sleep. cause:" + ex.getMessage());
        }
    }

}

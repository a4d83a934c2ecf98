/*
 * Sends one message through GMailServiceImpl using fixed credentials; the test passes only when
 * sendEmail returns without throwing, and any exception is printed before the test fails.
 */
package com.avos.backend.email.impl;

import org.junit.Assert;
import org.junit.Test;

public class CommonEmailTest {

    @Test
    public void test() {
        GMailServiceImpl email = new GMailServiceImpl();
        email.setUsername("support@mail.example");
        email.setPassword("password");
        try {
            email.sendEmail("support@mail.example", "recipient@mail.example", "test", "this is just a test mail.");
            System.out.println("successed to send test email.");
        } catch (Exception ex) {
            ex.printStackTrace();
            Assert.fail("failed to send email.");
        }
    }
}

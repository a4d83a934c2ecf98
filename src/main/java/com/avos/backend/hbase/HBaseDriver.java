/*
 * Spring component with no members, so registering it only provides an empty bean.
 */
package com.avos.backend.hbase;

import org.springframework.stereotype.Component;

@Component
public class HBaseDriver
{
}

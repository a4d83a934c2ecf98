/*
 * Checks the query strings QueryBuilder builds. A repeated from is written once, select and order
 * by items are joined by commas without spaces, and each where clause is parenthesized and joined
 * with AND. The same builder yields SELECT, UPDATE or DELETE text depending on the query type.
 */
package com.avos.backend.dao;

import com.avos.backend.dao.query.QueryBuilder;

import org.junit.Assert;
import org.junit.Test;

public class QueryBuilderTest {

    @Test
    public void selectUpdateAndDeleteStrings() {
        QueryBuilder bld = new QueryBuilder().select("c").select("s").from("Content c").from("Content c")
                .join("c.site s").leftJoin("c.owner o").where("c.md5 = :m").where("c.result = :r")
                .groupBy("c.siteName").orderBy("c.id DESC").orderBy("c.url");
        Assert.assertEquals("SELECT c,s FROM Content c JOIN c.site s LEFT JOIN c.owner o WHERE (c.md5 = :m) AND (c.result = :r)"
                + " GROUP BY c.siteName ORDER BY c.id DESC,c.url", bld.buildQueryString());

        QueryBuilder change = new QueryBuilder().from("Content").update("title = :t").update("url = :u").where("id = :id");
        // The UPDATE text joins the set clauses with commas and keeps the where clause.
        Assert.assertEquals("UPDATE Content SET title = :t,url = :u WHERE (id = :id)", change.buildQueryString(QueryBuilder.QueryType.UPDATE));
        // DELETE ignores the set clauses and keeps only the from and where parts.
        Assert.assertEquals("DELETE FROM Content WHERE (id = :id)", change.buildQueryString(QueryBuilder.QueryType.DELETE));
    }

    @Test
    public void mergeAddsTheOthersPartsAndParameters() {
        QueryBuilder a = new QueryBuilder().select("x").from("Content x").where("x.md5 = :m").parameter("m", "m1");
        QueryBuilder b = new QueryBuilder().from("Content x").where("x.title = :t").parameter("t", "T").orderBy("x.id");
        // merge returns the builder, so calls chain; merging a builder into itself adds no
        // duplicate from or where clause.
        a.merge(b).merge(a);
        Assert.assertEquals("SELECT x FROM Content x WHERE (x.md5 = :m) AND (x.title = :t) ORDER BY x.id", a.buildQueryString());
        Assert.assertEquals("T", a.getParameter("t"));
        // Only the names m and t are present, since merging into itself repeats no parameter.
        Assert.assertEquals(2, a.getParameterNames().size());
    }
}

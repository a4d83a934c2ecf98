/*
 * Maps av_scheduler_record rows through JPA. Each row has an identity key, a canonical URL, an MD5
 * string, a next fetch time and a period. The two Long fields are boxed, so they can be NULL.
 * toHBaseSchedulerRecord converts the row to the HBase type of the same simple name.
 */
package com.avos.backend.domain.linkbase;

import com.avos.backend.domain.HasId;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "av_scheduler_record")
public class SchedulerRecord implements HasId {
	/**
	 * Filled by the database identity column on insert; it is 0 until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	private String canonicalURL;

	private String md5;

	private Long nextFetchTime;

	private Long period;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCanonicalURL() {
		return canonicalURL;
	}

	public void setCanonicalURL(String canonicalURL) {
		this.canonicalURL = canonicalURL;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getNextFetchTime() {
		return nextFetchTime;
	}

	public void setNextFetchTime(Long nextFetchTime) {
		this.nextFetchTime = nextFetchTime;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	/**
	 * The conversion is done by the HBase type's constructor, which takes this entity.
	 */
	public com.avos.backend.hbase.domain.SchedulerRecord toHBaseSchedulerRecord() {
		return new com.avos.backend.hbase.domain.SchedulerRecord(this);
	}
}

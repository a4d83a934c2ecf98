/*
 * Collects JPQL fragments (select items, update assignments, from entries, joins, left joins,
 * conditions, group-by and order-by items) and named parameters, then renders them as one
 * statement string or as a bound Query. Each add method appends to a list and returns this for
 * chaining, and the short names such as where or from are aliases. buildQuery renders the text
 * with buildQueryString for the chosen QueryType, then setParameters binds every stored value. The
 * getters return the live lists and map, so a change made through them changes the builder.
 */
package com.avos.backend.dao.query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TemporalType;

public class QueryBuilder {

	/**
	 * The constant's name is written as-is as the first keyword of the rendered statement.
	 */
	public enum QueryType {
		SELECT, UPDATE, DELETE;
	}

	/**
	 * Selects and updates keep duplicates; the other fragment lists drop repeats through
	 * addIfNotNullAndUnique.
	 */
	List<String> selects = new ArrayList<String>();
	List<String> updates = new ArrayList<String>();
	List<String> froms = new ArrayList<String>();
	List<String> joins = new ArrayList<String>();
	List<String> leftJoins = new ArrayList<String>();
	List<String> wheres = new ArrayList<String>();
	Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Optional temporal type for each parameter name, used only when the bound value is a Date or
	 * Calendar.
	 */
	Map<String, TemporalType> temporalTypes = new HashMap<String, TemporalType>();
	List<String> groupBys = new ArrayList<String>();
	List<String> orderBys = new ArrayList<String>();

	public QueryBuilder merge(QueryBuilder other) {
		// Merging into itself would add to the very lists being iterated, which throws
		// ConcurrentModificationException, so a self-merge returns unchanged.
		if (other == this) {
			return this;
		}

		for (String otherSelect : other.selects) {
			this.addSelect(otherSelect);
		}
		for (String otherUpdate : other.updates) {
			this.addUpdate(otherUpdate);
		}
		for (String otherFrom : other.froms) {
			this.addFrom(otherFrom);
		}
		for (String otherJoin : other.joins) {
			this.addJoin(otherJoin);
		}
		for (String otherLeftJoin : other.leftJoins) {
			this.addLeftJoin(otherLeftJoin);
		}
		for (String otherWhere : other.wheres) {
			this.addWhere(otherWhere);
		}
		// Parameters and temporal types from other replace any entries here that have the same
		// name.
		for (Map.Entry<String, Object> otherParamEntry : other.params
				.entrySet()) {
			this.params.put(otherParamEntry.getKey(),
					otherParamEntry.getValue());
		}
		for (Map.Entry<String, TemporalType> otherTemporalEntry : other.temporalTypes
				.entrySet()) {
			this.temporalTypes.put(otherTemporalEntry.getKey(),
					otherTemporalEntry.getValue());
		}
		for (String otherGroupBy : other.groupBys) {
			this.addGroupBy(otherGroupBy);
		}
		for (String otherOrderBy : other.orderBys) {
			this.addOrderBy(otherOrderBy);
		}
		return this;
	}

	public List<String> getSelects() {
		return selects;
	}

	public QueryBuilder addSelect(String select) {
		return addIfNotNull(select, selects);
	}

	public QueryBuilder select(String select) {
		return addSelect(select);
	}

	public List<String> getUpdates() {
		return updates;
	}

	public QueryBuilder addUpdate(String update) {
		return addIfNotNull(update, updates);
	}

	public QueryBuilder update(String update) {
		return addUpdate(update);
	}

	public List<String> getFroms() {
		return froms;
	}

	public QueryBuilder addFrom(String from) {
		return addIfNotNullAndUnique(from, froms);
	}

	public QueryBuilder from(String from) {
		return addFrom(from);
	}

	public List<String> getJoins() {
		return joins;
	}

	public QueryBuilder addJoin(String join) {
		return addIfNotNullAndUnique(join, joins);
	}

	public QueryBuilder join(String join) {
		return addJoin(join);
	}

	public List<String> getLeftJoins() {
		return leftJoins;
	}

	public QueryBuilder addLeftJoin(String leftJoin) {
		return addIfNotNullAndUnique(leftJoin, leftJoins);
	}

	public QueryBuilder leftJoin(String leftJoin) {
		return addLeftJoin(leftJoin);
	}

	public List<String> getWheres() {
		return wheres;
	}

	public QueryBuilder addWhere(String where) {
		return addIfNotNullAndUnique(where, wheres);
	}

	public QueryBuilder where(String where) {
		return addWhere(where);
	}

	public List<String> getGroupBys() {
		return groupBys;
	}

	public QueryBuilder addGroupBy(String groupBy) {
		return addIfNotNullAndUnique(groupBy, groupBys);
	}

	public QueryBuilder groupBy(String groupBy) {
		return addGroupBy(groupBy);
	}

	public List<String> getOrderBys() {
		return orderBys;
	}

	public QueryBuilder addOrderBy(String orderBy) {
		return addIfNotNullAndUnique(orderBy, orderBys);
	}

	public QueryBuilder orderBy(String orderBy) {
		return addOrderBy(orderBy);
	}

	private QueryBuilder addIfNotNull(String value, List<String> list) {
		// Null and empty strings are skipped silently, so callers can pass optional fragments
		// without checking them.
		if (value != null && !value.equals("")) {
			list.add(value);
		}
		return this;
	}

	private QueryBuilder addIfNotNullAndUnique(String value, List<String> list) {
		if (value != null && !value.equals("") && !list.contains(value)) {
			list.add(value);
		}
		return this;
	}

	public Map<String, Object> getParameters() {
		return params;
	}

	public Object getParameter(String name) {
		return params.get(name);
	}

	public QueryBuilder setParameter(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public QueryBuilder parameter(String name, Object value) {
		return setParameter(name, value);
	}

	public Set<String> getParameterNames() {
		return params.keySet();
	}

	public QueryBuilder setParameter(String name, Object value,
			TemporalType temporalType) {
		params.put(name, value);
		temporalTypes.put(name, temporalType);
		return this;
	}

	public QueryBuilder parameter(String name, Object value,
			TemporalType temporalType) {
		return setParameter(name, value, temporalType);
	}

	public TemporalType getTemporalType(String name) {
		return temporalTypes.get(name);
	}

	public QueryBuilder setTemporalType(String name, TemporalType temporalType) {
		temporalTypes.put(name, temporalType);
		return this;
	}

	public QueryBuilder temporalType(String name, TemporalType temporalType) {
		return setTemporalType(name, temporalType);
	}

	/**
	 * A temporal type applies only to a Date or Calendar value; any other value is bound plainly
	 * even if a type was recorded for its name. A name held only in temporalTypes is never bound.
	 */
	public void setParameters(Query query) {
		for (String paramName : params.keySet()) {
			Object paramValue = params.get(paramName);
			TemporalType temporalType = temporalTypes.get(paramName);
			if (temporalType != null) {
				if (paramValue instanceof Date) {
					query.setParameter(paramName, (Date) paramValue,
							temporalType);
				} else if (paramValue instanceof Calendar) {
					query.setParameter(paramName, (Calendar) paramValue,
							temporalType);
				} else {
					query.setParameter(paramName, paramValue);
				}
			} else {
				query.setParameter(paramName, paramValue);
			}
		}
	}

	public Query buildQuery(EntityManager mgr) {
		return buildQuery(mgr, QueryType.SELECT);
	}

	public Query buildQuery(EntityManager mgr, QueryType queryType) {
		Query query = mgr.createQuery(buildQueryString(queryType));
		setParameters(query);
		return query;
	}

	public String buildQueryString() {
		return buildQueryString(QueryType.SELECT);
	}

	public String buildQueryString(QueryType queryType) {
		int count = 0;

		// Example SELECT: selects [x], froms [User x] and wheres [x.age > :a, x.name = :n] render
		// as SELECT x FROM User x WHERE (x.age > :a) AND (x.name = :n).
		StringBuffer hql = new StringBuffer();
		hql.append(queryType.name());
		hql.append(' ');

		if (queryType == QueryType.SELECT) {
			count = 0;
			// count++ > 0 is false only for the first item, so commas go between items and never
			// before the first.
			for (String select : selects) {
				if (count++ > 0) {
					hql.append(",");
				}
				hql.append(select);
			}
			hql.append(" FROM ");
		} else if (queryType == QueryType.DELETE) {
			hql.append("FROM ");
		}

		count = 0;
		for (String from : froms) {
			if (count++ > 0) {
				hql.append(",");
			}
			hql.append(from);
		}

		if (queryType == QueryType.UPDATE) {
			hql.append(" SET ");
			count = 0;
			for (String update : updates) {
				if (count++ > 0) {
					hql.append(",");
				}
				hql.append(update);
			}
		}

		for (String join : joins) {
			hql.append(" JOIN ");
			hql.append(join);
		}

		for (String leftJoin : leftJoins) {
			hql.append(" LEFT JOIN ");
			hql.append(leftJoin);
		}

		if (!wheres.isEmpty()) {
			hql.append(" WHERE ");
			count = 0;
			for (String where : wheres) {
				if (count++ > 0) {
					hql.append(" AND ");
				}
				// Each condition is wrapped in parentheses, so an OR inside one fragment cannot
				// bind across the AND that joins the fragments.
				hql.append('(');
				hql.append(where);
				hql.append(')');
			}
		}

		if (!groupBys.isEmpty()) {
			hql.append(" GROUP BY ");
			count = 0;
			for (String groupBy : groupBys) {
				if (count++ > 0) {
					hql.append(",");
				}
				hql.append(groupBy);
			}
		}

		if (!orderBys.isEmpty()) {
			hql.append(" ORDER BY ");
			count = 0;
			for (String orderBy : orderBys) {
				if (count++ > 0) {
					hql.append(",");
				}
				hql.append(orderBy);
			}
		}

		return hql.toString();
	}
}

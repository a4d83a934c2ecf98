/*
 * Stores, loads and queries HasId entities through Spring's HibernateTemplate and Hibernate
 * Sessions. Saves, merges and deletes go through the template. Most reads open a new Session from
 * the SessionFactory and close it in finally, so the entities they return are detached. execute
 * and executeNativeUpdate instead take getSession and hand it back with releaseSession, so their
 * writes can join a running Spring transaction. Field-pair find and query write HQL text directly
 * with :valueN placeholders, QueryBuilder reads all meet in the paged query method, and native SQL
 * binds positional parameters from 0.
 */
package com.avos.backend.dao.impl;

import ch.lambdaj.Lambda;

import com.avos.backend.dao.AvosDao;
import com.avos.backend.dao.query.QueryBuilder;
import com.avos.backend.domain.HasId;
import com.avos.backend.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.NoResultException;
import javax.persistence.TemporalType;

import org.apache.commons.lang.ClassUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation of the AvosDao.
 */
public class HibernateAvosDaoImpl extends HibernateDaoSupport implements
		AvosDao {

	Logger logger = Logger.getLogger(getClass().getName());

	@Override
	public void create(HasId obj) {
		create(obj, true);
	}

	@Override
	public void create(HasId obj, boolean invokeJmsHooks) {
		// save assigns the identifier and schedules the INSERT in the template's session.
		getHibernateTemplate().save(obj);
	}

	@Override
	public void update(HasId obj) {
		update(obj, true);
	}

	@Override
	public void update(HasId obj, boolean invokeJmsHooks) {
		// merge copies obj's state onto a persistent instance; obj itself stays detached.
		getHibernateTemplate().merge(obj);
	}

	@Override
	public void delete(HasId obj) {
		delete(obj, true);
	}

	@Override
	public void delete(HasId obj, boolean invokeJmsHooks) {
		getHibernateTemplate().delete(obj);
	}

	@Override
	public String getConnectionUrl() {
		// A session of its own is opened so its JDBC connection can be read and then released in
		// finally; errors are printed and leave the result null.
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		String url = null;
		try {
			url = session.connection().getMetaData().getURL();
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			session.close();
		}
		return url;
	}

	@Override
	public <T extends HasId> T find(Class<T> clazz, int id) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		Object obj = null;
		try {
			// get returns null when no row has this id; the int is boxed to Integer as the
			// identifier.
			obj = session.get(clazz, id);
			return (T) obj;
		} finally {
			session.close();
		}
	}

	public <T> T find(Class<T> clazz, QueryBuilder bld) {
		// Only one row is fetched; when several match, the one returned depends on the query's
		// ordering.
		List<T> results = query(clazz, bld, 0, 1);
		return results.isEmpty() ? null : results.get(0);
	}

	/** {@inheritDoc} */
	@Override
	public <T> T find(Class<T> clazz, Object ... paramValues) {
		// a single number is taken as the primary key
		if (paramValues.length == 1 && paramValues[0] instanceof Number) {
			// Example: find(Foo.class, 7L) loads primary key 7, narrowed with intValue.
			Session session = getHibernateTemplate().getSessionFactory().openSession();
			try {
				return (T) session.get(clazz, Integer.valueOf(((Number) paramValues[0]).intValue()));
			} finally {
				session.close();
			}
		}
		if (paramValues.length % 2 != 0) throw new IllegalArgumentException("Non-even number of paramValues passed to find");
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("FROM ");
			// The fully qualified class name is used here, while query uses the short name.
			// Example: ("status", 1, "type", "a") builds FROM <class name> WHERE status = :value0
			// AND type = :value1; with no arguments WHERE is left off and the first of all rows
			// comes back.
			sb.append(clazz.getName() + (paramValues.length > 0 ? " WHERE " : ""));
			int counter = 0;
			for (int k = 0; k<paramValues.length; k+=2) {
				// Only the first condition goes without AND; property names are used bare, with no
				// alias.
				if(0==k){
					sb.append(paramValues[k]+" = :value"+counter);
				}else{
					sb.append(" AND " + paramValues[k]+" = :value"+counter);	
				}
				counter++;
			}
			Query query = session.createQuery(sb.toString());
			// The counter restarts so the binding loop makes the same value0, value1 names in the
			// same order as the text.
			counter = 0;
			for (int k = 0; k<paramValues.length; k+=2) {
				query.setParameter("value"+counter, paramValues[k+1]);
				counter++;
			}
			List<T> results = query.list();
			if (null == results || results.size() == 0) {
				return null;
			} else {
				return results.get(0);
			}
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> query(Class<T> clazz) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT o FROM ");
			sb.append(ClassUtils.getShortClassName(clazz));
			sb.append(" o ");

			// ORDER BY o.id is added only for HasId types, whose id gives a stable order.
			if (HasId.class.isAssignableFrom(clazz)) {
				sb.append(" ORDER BY o.id ASC");
			}
			Query query = session.createQuery(sb.toString());
			return query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> query(Class<T> clazz, QueryBuilder bld) {
		return query(clazz, bld, 0, -1);
	}

	@Override
	public <T> List<T> query(Class<T> clazz, Object ... paramValues) {
		if (paramValues.length % 2 != 0) throw new IllegalArgumentException("Non-even number of paramValues passed to query");
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("FROM ");
			sb.append(ClassUtils.getShortClassName(clazz) + (paramValues.length > 0 ? " WHERE " : ""));
			int counter = 0;
			for (int k = 0; k<paramValues.length; k+=2) {
				if(0==k){
					sb.append(paramValues[k]+" = :value"+counter);
				}else{
					sb.append(" AND " + paramValues[k]+" = :value"+counter);	
				}
				counter++;
			}
	
			Query query = session.createQuery(sb.toString());
			counter = 0;
			
			for (int k = 0; k<paramValues.length; k+=2) {
				query.setParameter("value"+counter, paramValues[k+1]);
				counter++;
			}
	
			return query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> query(Class<T> clazz, QueryBuilder bld, int firstResult, int maxResults) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			// Every QueryBuilder-based read lands here: the builder's HQL text is compiled and
			// each named parameter is copied over.
			Query query = session.createQuery(bld.buildQueryString());
			for (String name : bld.getParameterNames()) {
				// A null temporal type lets Hibernate infer the type; DATE and TIME map to their
				// Hibernate types and any other value maps to TIMESTAMP.
				TemporalType temporalType = bld.getTemporalType(name);
				if (temporalType == null) {
					query.setParameter(name, bld.getParameter(name));
				} else {
					query.setParameter(name, bld.getParameter(name), temporalType == TemporalType.DATE ? StandardBasicTypes.DATE
							: temporalType == TemporalType.TIME ? StandardBasicTypes.TIME : StandardBasicTypes.TIMESTAMP);
				}
			}
			// Only a positive firstResult is applied, and -1 alone means no limit.
			if (firstResult > 0)
				query.setFirstResult(firstResult);
			if (maxResults != -1)
				query.setMaxResults(maxResults);
			return (List<T>)query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> queryIn(Class<T> clazz, String paramInName, Object[] paramInValues, Object ... otherParamValues) {
		Utils.toList(paramInValues);
		
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
	
			StringBuilder sb = new StringBuilder();
			// Example: queryIn(Foo.class, "id", [1, 2], "status", 3) builds FROM Foo WHERE id IN
			// (:idList) AND status = :value0; otherParamValues must come in pairs, or the binding
			// loop fails with ArrayIndexOutOfBoundsException.
			sb.append("FROM "); sb.append(ClassUtils.getShortClassName(clazz) + " WHERE ");
			sb.append(paramInName + " IN (:idList)");
			int counter = 0;
			for (int k = 0; k<otherParamValues.length; k+=2) {
				sb.append(" AND " + otherParamValues[k].toString()+" = :value"+counter);
				counter++;
			}
	
			Query query = session.createQuery(sb.toString());
			counter = 0;
			
			for (int k = 0; k<otherParamValues.length; k+=2) {
				query.setParameter("value"+counter, otherParamValues[k+1]);
				counter++;
			}
	
			// setParameterList expands the array so that :idList becomes one placeholder per
			// element.
			query.setParameterList("idList", paramInValues);
	
			return (List<T>)query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> queryNativeSql(Class<T> clazz, String queryString,
			Object ... params) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			SQLQuery query = session.createSQLQuery(queryString);
	
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					// Hibernate's positional parameters count from 0, unlike JPA's, so params[0]
					// binds the first ?.
					query.setParameter(k, params[k]);
				}
			}
	
			// addEntity maps each result row onto clazz, so the SQL must select the columns that
			// entity is mapped to.
			query.addEntity(clazz);
			return query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> queryNative(String queryString, Object... params) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			Query query = session.createSQLQuery(queryString);
			
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k, params[k]);
				}
			}

			// Without addEntity, each row comes back as a single value for one column or as an
			// Object[] for several.
			return (List<T>)query.list() ;
		} finally {
			session.close();
		}
	}

	@Override
	public <T> List<T> queryNativeIn(Class<T> clazz, List<String> selectArgs, String paramInName,
			Object[] paramInValues, Object ... otherParamValues) {
		Utils.toList(paramInValues);
		
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
	
			StringBuilder sb = new StringBuilder();
			// selectArgs are joined into the SELECT clause, and the text goes to createQuery, so
			// they and paramInName are HQL, not SQL.
			sb.append(String.format("SELECT %s ", Lambda.joinFrom(selectArgs)));
			sb.append("FROM "); sb.append(ClassUtils.getShortClassName(clazz) + " WHERE ");
			sb.append(paramInName + " IN (:idList)");
			int counter = 0;
			for (int k = 0; k<otherParamValues.length; k+=2) {
				sb.append(" AND " + otherParamValues[k].toString()+" = :value"+counter);
				counter++;
			}
	
			Query query = session.createQuery(sb.toString());
			counter = 0;
			
			for (int k = 0; k<otherParamValues.length; k+=2) {
				query.setParameter("value"+counter, otherParamValues[k+1]);
				counter++;
			}
	
			query.setParameterList("idList", paramInValues);
	
			return (List<T>)query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public int count(QueryBuilder bld) {
		if (bld.getSelects().isEmpty()) {
			bld.addSelect("count(*)");
		}
		// count(*) is added to the caller's builder itself when it has no select; HQL count yields
		// a Long, which is narrowed to int from the first row.
		return query(Number.class, bld, 0, -1).get(0).intValue();
	}

	@Override
	public int count(Class clazz, Object... paramValues) {
		if (paramValues.length % 2 != 0) throw new IllegalArgumentException("Non-even number of paramValues passed to count");
		QueryBuilder bld = new QueryBuilder();
		bld.addSelect("count(*)");
		bld.addFrom(ClassUtils.getShortClassName(clazz) + " x");
		int counter = 0;
		for (int k = 0; k<paramValues.length; k+=2) {
			bld.addWhere("x."+paramValues[k]+" = :value"+counter);
			bld.setParameter("value"+counter, paramValues[k+1]);
			counter++;
		}
		return count(bld);
	}

	@Override
	public void execute(QueryBuilder.QueryType queryType, QueryBuilder bld) {
		// getSession can return the session bound to a running Spring transaction, and
		// releaseSession closes it only when it is not so bound.
		Session session = getSession();
		try {
			Query query = session.createQuery(bld.buildQueryString(queryType));
			for (String name : bld.getParameterNames()) {
				TemporalType temporalType = bld.getTemporalType(name);
				if (temporalType == null) {
					query.setParameter(name, bld.getParameter(name));
				} else {
					query.setParameter(name, bld.getParameter(name), temporalType == TemporalType.DATE ? StandardBasicTypes.DATE
							: temporalType == TemporalType.TIME ? StandardBasicTypes.TIME : StandardBasicTypes.TIMESTAMP);
				}
			}
			query.executeUpdate();
		} finally {
			releaseSession(session);
		}
	}

	@Override
	public Object executeNativeQuerySingle(String queryString, Object... params) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			Query query = session.createSQLQuery(queryString);
	
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k, params[k]);
				}
			}
	
			// max 1
			query.setMaxResults(1);
			// At most one row is fetched; it comes back as a single value or an Object[], and no
			// rows gives null.
			List results = query.list();
			if (null == results || results.size() == 0) {
				return null;
			} else {
				return results.get(0);
			}
		} finally {
			session.close();
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List executeNativeQuery(String queryString, Object... params) {
		Session session = getHibernateTemplate().getSessionFactory().openSession();
		try {
			Query query = session.createSQLQuery(queryString);
	
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k, params[k]);
				}
			}
	
			return query.list();
		} finally {
			session.close();
		}
	}

	@Override
	public void executeNativeUpdate(String queryString, Object... params) {
		// As in execute, the transactional session is used, so this update joins the current
		// transaction if one is running.
		Session session = getSession();
		try {
			Query query = session.createSQLQuery(queryString);
	
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k, params[k]);
				}
			}
	
			query.executeUpdate();
		} finally {
			releaseSession(session);
		}
	}

	/**
	 * NoResultException becomes null; clazz only fixes T for the unchecked cast.
	 */
	private <T> T getSingleResult(javax.persistence.Query query, Class<T> clazz) {
		try {
			return (T)query.getSingleResult();
		} catch (NoResultException e) {
			// we do not want to leave the exception to occur on the framework. so convert it to null.
			return null;
		}
	}
}

/*
 * Stores, loads and queries HasId entities through the JPA EntityManager injected for the "avos"
 * persistence unit. Writes use persist, merge and remove. The field-pair find, query and count
 * methods turn alternating name/value arguments into a QueryBuilder over alias x with :value0,
 * :value1 placeholders and pass it to buildQuery. The native methods bind their arguments as
 * positional parameters starting at 1, and single-row lookups go through getSingleResult, which
 * maps NoResultException to null.
 */
package com.avos.backend.dao.impl;

import ch.lambdaj.Lambda;

import com.avos.backend.dao.AvosDao;
import com.avos.backend.dao.query.QueryBuilder;
import com.avos.backend.domain.HasId;
import com.avos.backend.util.Utils;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.ClassUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class AvosDaoImpl implements AvosDao {
	Logger logger = Logger.getLogger(getClass().getName());

	@PersistenceContext(unitName = "avos") EntityManager mgr;

	@Override
	public String getConnectionUrl() {
		String url = null;
		try {
			// getDelegate is cast to a Hibernate Session to reach its JDBC connection, so this
			// needs Hibernate as the JPA provider; Hibernate or SQL errors are printed and leave
			// the result null.
			DatabaseMetaData dbmd = ((Session) mgr.getDelegate()).connection().getMetaData();
			url = dbmd.getURL();
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public void create(HasId obj) {
		create(obj, true);
	}

	@Override
	public void create(HasId obj, boolean invokeJmsHooks) {
		mgr.persist(obj);
		// flush sends the INSERT within this call, so database errors surface here rather than at
		// commit.
		mgr.flush();
		logger.fine("persisted object: " + obj.getId());
	}

	@Override
	public void update(HasId obj) {
		update(obj, true);
	}

	@Override
	public void update(HasId obj, boolean invokeJmsHooks) {
		// merge copies obj's state onto a managed instance and returns that instance; obj itself
		// does not become managed.
		mgr.merge(obj);
	}

	@Override
	public void delete(HasId obj) {
		delete(obj, true);
	}

	@Override
	public void delete(HasId obj, boolean invokeJmsHooks) {
		// remove accepts only a managed entity, so the row is loaded again by class and id; if
		// none is found, nothing is removed and only a warning is logged.
		HasId deleteMe = mgr.find(obj.getClass(), obj.getId());
		if (deleteMe != null) {
			mgr.remove(deleteMe);
		} else {
			logger.warning("Cannot delete " + obj.getClass().getName() + " with id=" + obj.getId() + ", not found after doing a mgr.find!!!");
		}
	}

	@Override
	public <T extends HasId> T find(Class<T> clazz, int id) {
		T obj = null;
		if ((obj = mgr.find(clazz, id)) == null) {
			return null;
		}
		return obj;
	}

	/** {@inheritDoc} */
	public <T> T find(Class<T> clazz, QueryBuilder bld)  {
		// getSingleResult maps no rows to null, but more than one matching row still throws
		// NonUniqueResultException.
		Query query = bld.buildQuery(mgr);
		return getSingleResult(query, clazz);
	}

	/**
	 * Example: find(User.class, 7L) loads primary key 7; the Number is narrowed with intValue, so
	 * values beyond int range wrap.
	 */
	@Override
	public <T> T find(Class<T> clazz, Object ... paramValues) {
		// a single number is taken as the primary key
		if (paramValues.length == 1 && paramValues[0] instanceof Number) return mgr.find(clazz, Integer.valueOf(((Number) paramValues[0]).intValue()));
		// Names and values must come in pairs: find(User.class, "firstName", "Ann", "lastName",
		// "Lee") adds where clauses x.firstName = :value0 and x.lastName = :value1, with Ann and
		// Lee bound to them.
		if (paramValues.length % 2 != 0) throw new IllegalArgumentException("Non-even number of paramValues passed to find");
		QueryBuilder bld = new QueryBuilder();
		bld.addSelect("x");
		// getShortClassName drops the package, so the entity name in the query must equal the
		// simple class name.
		bld.addFrom(ClassUtils.getShortClassName(clazz) + " x");
		int counter = 0;
		for (int k = 0; k<paramValues.length; k+=2) {
			bld.addWhere("x."+paramValues[k]+" = :value"+counter);
			bld.setParameter("value"+counter, paramValues[k+1]);
			counter++;
		}
		return find(clazz, bld);
	}

	@Override
	public <T> List<T> query(Class<T> clazz) {
		StringBuilder bld = new StringBuilder();
		bld.append("SELECT o FROM ");
		bld.append(ClassUtils.getShortClassName(clazz));
		bld.append(" o");
		// Only HasId types get ORDER BY o.id, since other types are not known to have an id
		// property.
		if (HasId.class.isAssignableFrom(clazz)) {
			bld.append(" ORDER BY o.id ASC");
		}
		Query query = mgr.createQuery(bld.toString());
		return (List<T>)query.getResultList();
	}

	@Override
	public <T> List<T> query(Class<T> clazz, QueryBuilder bld) {
		return query(clazz, bld, 0, -1);
	}

	@Override
	public <T> List<T> query(Class<T> clazz, Object ... paramValues) {
		if (paramValues.length % 2 != 0) throw new IllegalArgumentException("Non-even number of paramValues passed to query");
		QueryBuilder bld = new QueryBuilder();
		bld.addSelect("x");
		bld.addFrom(ClassUtils.getShortClassName(clazz) + " x");
		int counter = 0;
		for (int k = 0; k<paramValues.length; k+=2) {
			bld.addWhere("x."+paramValues[k]+" = :value"+counter);
			bld.setParameter("value"+counter, paramValues[k+1]);
			counter++;
		}
		return query(clazz, bld);
	}

	@Override
	public <T> List<T> query(Class<T> clazz, QueryBuilder bld, int firstResult, int maxResults) {
		Query query = bld.buildQuery(mgr);
		// Only a positive firstResult is applied, and only -1 means no limit; a maxResults of 0 is
		// passed on as given.
		if (firstResult > 0)
			query.setFirstResult(firstResult);
		if (maxResults != -1)
			query.setMaxResults(maxResults);
		return query.getResultList();
	}

	@Override
	public <T> List<T> queryIn(Class<T> clazz, String paramInName, Object[] paramInValues, Object ... otherParamValues) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("FROM %s WHERE %s IN (:idList)", ClassUtils.getShortClassName(clazz),
				paramInName));
		
		Query query = mgr.createQuery(sb.toString());
		// paramInValues is bound through Utils.asList as one collection-valued parameter for IN
		// (:idList).
		query.setParameter("idList", Utils.asList(paramInValues));
		if (otherParamValues != null && otherParamValues.length > 0) logger.warning("queryIn:  otherParamValues not implemented");
		return query.getResultList();
	}

	@Override
	public <T> List<T> queryNativeSql(Class<T> clazz, String sqlString,
			Object ... params) {
		Query query = mgr.createNativeQuery(sqlString, clazz);

		if (params != null) {
			for (int k = 0; k < params.length; k++) {
				// JPA positional parameters count from 1, so params[0] binds ?1.
				query.setParameter(k + 1, params[k]);
			}
		}
		return query.getResultList();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List queryNative(String queryString, Object... params) {
		Query query = mgr.createNativeQuery(queryString);

		if (params != null) {
			for (int k = 0; k < params.length; k++) {
				query.setParameter(k + 1, params[k]);
			}
		}

		return query.getResultList();
	}

	@Override
	public <T> List<T> queryNativeIn(Class<T> clazz, List<String> selectArgs, String paramInName,
			Object[] paramInValues, Object ... otherParamValues) {
		
		StringBuilder sb = new StringBuilder();
		// Here selectArgs choose the selected expressions, joined by Lambda.joinFrom into the
		// SELECT clause of a JPQL query.
		sb.append(String.format("SELECT %s FROM %s WHERE %s IN (:idList)", Lambda.joinFrom(selectArgs),ClassUtils.getShortClassName(clazz),
				paramInName));
		
		Query query = mgr.createQuery(sb.toString());
		query.setParameter("idList", Utils.asList(paramInValues));
		if (otherParamValues != null && otherParamValues.length > 0) logger.warning("queryIn:  otherParamValues not implemented");
		return query.getResultList();
	}

	@Override
	public int count(QueryBuilder bld) {
		// When the builder has no select, count(*) is added to the caller's builder itself, so it
		// stays there after this call; the Number result is narrowed to int.
		if (bld.getSelects().isEmpty()) {
			bld.addSelect("count(*)");
		}
		Query query = bld.buildQuery(mgr);
		return getSingleResult(query, Number.class).intValue();
	}

	@Override
	public int count(@SuppressWarnings("rawtypes") Class clazz, Object ... paramValues) {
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
		// buildQuery with a type builds an UPDATE, INSERT or DELETE statement, and executeUpdate
		// needs an active transaction; AvosDao marks this method readOnly = false.
		Query query = bld.buildQuery(mgr, queryType);
		query.executeUpdate();
	}

	@Override
	public Object executeNativeQuerySingle(String queryString, Object ... params) {
		Query query = mgr.createNativeQuery(queryString);

		if (params != null) {
			for (int k = 0; k < params.length; k++) {
				query.setParameter(k + 1, params[k]);
			}
		}

		// max 1
		query.setMaxResults(1);
		// Capping at one row keeps getSingleResult from throwing when several rows match; no rows
		// gives null.
		return getSingleResult(query, Object.class);
	}

	@Override
	public List executeNativeQuery(String queryString, Object ... params) {
		Query query = mgr.createNativeQuery(queryString);

		if (params != null) {
			for (int k = 0; k < params.length; k++) {
				query.setParameter(k + 1, params[k]);
			}
		}

		return query.getResultList();
	}

	@Override
	public void executeNativeUpdate(String queryString, Object ... params) {
		Query query = mgr.createNativeQuery(queryString);

		if (params != null) {
			for (int k = 0; k < params.length; k++) {
				query.setParameter(k + 1, params[k]);
			}
		}

		query.executeUpdate();
	}

	/**
	 * The cast is unchecked and clazz only fixes T, so a wrong type fails with ClassCastException
	 * where the caller uses the value.
	 */
	private <T> T getSingleResult(Query query, Class<T> clazz) {
		try {
			return (T)query.getSingleResult();
		} catch (NoResultException e) {
			// we do not want to leave the exception to occur on the framework. so convert it to null.
			return null;
		}
	}
}

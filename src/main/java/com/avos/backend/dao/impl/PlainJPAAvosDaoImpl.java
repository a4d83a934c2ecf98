/*
 * Implements the generic DAO on plain JPA. Every method opens its own EntityManager from the
 * shared factory and closes it in a finally block, so any entity it returns is detached once the
 * call ends. The write methods (create, update, delete, execute and executeNativeUpdate) begin and
 * commit a transaction from getTransaction on that manager, and roll it back in finally if the
 * commit was not reached. Finders, queries and counts that take alternating property names and
 * values turn them into a QueryBuilder, which renders the JPQL and binds named parameters. Native
 * calls bind positional parameters starting at 1.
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
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.commons.lang.ClassUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generic JPA-based DAO implementation.
 */
public class PlainJPAAvosDaoImpl implements AvosDao {
	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Every call makes a fresh, short-lived EntityManager from this factory; until
	 * setEntityManagerFactory runs it is null and every method throws NullPointerException.
	 */
	EntityManagerFactory entityManagerFactory;

	public void setEntityManagerFactory(EntityManagerFactory emf) {
		entityManagerFactory = emf;
	}

	@Override
	public String getConnectionUrl() {
		// Unwraps the Hibernate Session behind the manager to reach its JDBC connection metadata;
		// returns null if Hibernate or JDBC fails, after printing the stack trace.
		String url = null;
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			DatabaseMetaData dbmd = ((Session) mgr.getDelegate()).connection()
					.getMetaData();
			url = dbmd.getURL();
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			mgr.close();
		}
		return url;
	}

	@Override
	@Transactional(readOnly = false)
	public void create(HasId obj) {
		create(obj, true);
	}

	@Override
	@Transactional(readOnly = false)
	public void create(HasId obj, boolean invokeJmsHooks) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// The flush runs the insert inside the try, so a constraint failure surfaces before
			// commit and the finally block rolls back the still-active transaction.
			mgr.getTransaction().begin();
			mgr.persist(obj);
			mgr.flush();
			logger.fine("persisted object: " + obj.getId());
			mgr.getTransaction().commit();
		} finally {
			if (mgr != null) {
				// isActive is still true only when begin succeeded but commit was not reached, so
				// this undoes work cut short by an exception and leaves committed work alone.
				if (mgr.getTransaction().isActive()) mgr.getTransaction().rollback();
				mgr.close();
			}
		}
	}

	@Override
	@Transactional(readOnly = false)
	public void update(HasId obj) {
		update(obj, true);
	}

	@Override
	@Transactional(readOnly = false)
	public void update(HasId obj, boolean invokeJmsHooks) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			mgr.getTransaction().begin();
			// merge copies the state of obj onto an instance managed by this manager; obj itself
			// is not attached, so later changes to it are saved only by another update.
			mgr.merge(obj);
			mgr.getTransaction().commit();
		} finally {
			if (mgr != null) {
				if (mgr.getTransaction().isActive()) mgr.getTransaction().rollback();
				mgr.close();
			}
		}
	}

	@Override
	@Transactional(readOnly = false)
	public void delete(HasId obj) {
		delete(obj, true);
	}

	@Override
	@Transactional(readOnly = false)
	public void delete(HasId obj, boolean invokeJmsHooks) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			mgr.getTransaction().begin();
			// remove needs an instance managed by this manager, so the entity is reloaded by class
			// and id first; a missing row is only logged, and the empty transaction still commits.
			Object deleteMe = mgr.find(obj.getClass(), obj.getId());
			if (deleteMe != null) {
				mgr.remove(deleteMe);
			} else {
				logger.warning("Cannot delete " + obj.getClass().getName()
						+ " with id=" + obj.getId()
						+ ", not found after doing a mgr.find!!!");
			}
			mgr.getTransaction().commit();
		} finally {
			if (null != mgr) {
				if (mgr.getTransaction().isActive()) mgr.getTransaction().rollback();
				mgr.close();
			}
		}
	}

	@Override
	public <T extends HasId> T find(Class<T> clazz, int id) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			T obj = null;
			// Returns whatever mgr.find gives, null when no row has this id; the entity is
			// detached once the manager closes.
			if ((obj = mgr.find(clazz, id)) == null) {
				return null;
			} else {
				return obj;
			}
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	public <T> T find(Class<T> clazz, QueryBuilder bld) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// The builder should produce at most one row: no rows gives null through
			// getSingleResult, and more than one lets the JPA NonUniqueResultException propagate.
			Query query = bld.buildQuery(mgr);
			return getSingleResult(query, clazz);
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public <T> T find(Class<T> clazz, Object... paramValues) {
		// Example: find(User.class, 7) calls this method again as find(User.class, "id", 7), which
		// has two values and takes the builder branch below.
		if (paramValues.length == 1 && paramValues[0] instanceof Number) {
			// a single number is looked up as the id
			return find(clazz, "id",
					Integer.valueOf(((Number) paramValues[0]).intValue()));
		} else if (paramValues.length % 2 != 0) {
			throw new IllegalArgumentException(
					"Non-even number of paramValues passed to find");
		} else {
			QueryBuilder bld = new QueryBuilder();
			bld.addSelect("x");
			bld.addFrom(ClassUtils.getShortClassName(clazz) + " x");
			int counter = 0;
			// Pairs are read as name then value: find(User.class, "name", "bob", "age", 3) renders
			// SELECT x FROM User x WHERE (x.name = :value0) AND (x.age = :value1). Names go into
			// the query text and only values are bound.
			for (int k = 0; k < paramValues.length;) {
				bld.addWhere("x." + paramValues[k] + " = :value" + counter);
				bld.setParameter("value" + counter, paramValues[k + 1]);
				k += 2;
				counter++;
			}
			return find(clazz, bld);
		}
	}

	@Override
	public <T> List<T> query(Class<T> clazz) {
		StringBuilder bld = new StringBuilder();
		bld.append("SELECT o FROM ");
		bld.append(ClassUtils.getShortClassName(clazz));
		bld.append(" o");
		// Only HasId types are known to have an id property, so only they get a fixed ORDER BY;
		// other types come back in database order.
		if (HasId.class.isAssignableFrom(clazz)) {
			bld.append(" ORDER BY o.id ASC");
		}
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			Query query = mgr.createQuery(bld.toString());
			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public <T> List<T> query(Class<T> clazz, QueryBuilder bld) {
		// firstResult 0 and maxResults -1 are the values that the four-argument query treats as
		// "no paging".
		return query(clazz, bld, 0, -1);
	}

	@Override
	public <T> List<T> query(Class<T> clazz, Object... paramValues) {
		if (paramValues.length % 2 != 0) {
			throw new IllegalArgumentException(
					"Non-even number of paramValues passed to query");
		}
		QueryBuilder bld = new QueryBuilder();
		bld.addSelect("x");
		bld.addFrom(ClassUtils.getShortClassName(clazz) + " x");
		int counter = 0;
		// Same name/value pairing as the single-result find; an empty paramValues has no WHERE and
		// so returns every row, unordered.
		for (int k = 0; k < paramValues.length;) {
			bld.addWhere("x." + paramValues[k] + " = :value" + counter);
			bld.setParameter("value" + counter, paramValues[k + 1]);
			k += 2;
			counter++;
		}
		return query(clazz, bld);
	}

	@Override
	public <T> List<T> query(Class<T> clazz, QueryBuilder bld,
			int firstResult, int maxResults) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			Query query = bld.buildQuery(mgr);
			// Only a positive offset and a limit other than -1 are applied: (20, 10) returns rows
			// 21 to 30, while (0, -1) leaves the query unbounded.
			if (firstResult > 0) {
				query.setFirstResult(firstResult);
			}
			if (maxResults != -1) {
				query.setMaxResults(maxResults);
			}

			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public <T> List<T> queryIn(Class<T> clazz, String paramInName,
			Object[] paramInValues, Object... otherParamValues) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// The whole array is bound as one collection to :idList; otherParamValues never reach
			// the query, and giving any only logs a warning.
			Query query = mgr.createQuery(String.format("FROM %s WHERE %s IN (:idList)",
					ClassUtils.getShortClassName(clazz), paramInName));
			query.setParameter("idList", Utils.asList(paramInValues));
			if (otherParamValues != null && otherParamValues.length > 0) logger.warning("queryIn:  otherParamValues not implemented");
			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public <T> List<T> queryNativeSql(Class<T> clazz, String sqlString,
			Object... params) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// Parameters are positional and 1-based, so params[0] binds ?1 and params[1] binds ?2;
			// rows are mapped onto clazz.
			Query query = mgr.createNativeQuery(sqlString, clazz);
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k + 1, params[k]);
				}
			}
			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public List queryNative(String queryString, Object... params) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// With no result class, each row comes back as the raw column value, or as an Object[]
			// when several columns are selected.
			Query query = mgr.createNativeQuery(queryString);
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k + 1, params[k]);
				}
			}
			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public <T> List<T> queryNativeIn(Class<T> clazz, List<String> selectArgs,
			String paramInName, Object[] paramInValues,
			Object... otherParamValues) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// selectArgs are joined into the select clause; the IN list is bound the same way as
			// in queryIn.
			Query query = mgr.createQuery(String.format("SELECT %s FROM %s WHERE %s IN (:idList)", Lambda.joinFrom(selectArgs),
					ClassUtils.getShortClassName(clazz), paramInName));
			query.setParameter("idList", Utils.asList(paramInValues));
			if (otherParamValues != null && otherParamValues.length > 0) logger.warning("queryIn:  otherParamValues not implemented");
			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public int count(QueryBuilder bld) {
		// This changes the caller's builder: when it has no select, count(*) is added and stays
		// there after the call returns.
		if (bld.getSelects().isEmpty()) {
			bld.addSelect("count(*)");
		}

		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			Query query = bld.buildQuery(mgr);
			// The provider chooses which Number type the aggregate has, so it is read as Number
			// and narrowed to int.
			return getSingleResult(query, Number.class).intValue();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public int count(Class clazz, Object... paramValues) {
		if (paramValues.length % 2 != 0) {
			throw new IllegalArgumentException(
					"Non-even number of paramValues passed to count");
		}

		QueryBuilder bld = new QueryBuilder();
		// Builds the same name/value filters as find, but selects count(*) itself, so count(bld)
		// keeps that select instead of adding its own.
		bld.addSelect("count(*)");
		bld.addFrom(ClassUtils.getShortClassName(clazz) + " x");
		int counter = 0;
		for (int k = 0; k < paramValues.length;) {
			bld.addWhere("x." + paramValues[k] + " = :value" + counter);
			bld.setParameter("value" + counter, paramValues[k + 1]);
			k += 2;
			counter++;
		}
		return count(bld);
	}

	@Override
	public void execute(QueryBuilder.QueryType queryType, QueryBuilder bld) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			// queryType picks whether the builder renders an UPDATE or a DELETE statement; the
			// query is built before the transaction begins.
			Query query = bld.buildQuery(mgr, queryType);
			mgr.getTransaction().begin();
			query.executeUpdate();
			mgr.getTransaction().commit();
		} finally {
			if (null != mgr) {
				if (mgr.getTransaction().isActive()) mgr.getTransaction().rollback();
				mgr.close();
			}
		}
	}

	@Override
	public Object executeNativeQuerySingle(String queryString, Object... params) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			Query query = mgr.createNativeQuery(queryString);
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k + 1, params[k]);
				}
			}
			// Capping the result at one row lets getSingleResult return the first row instead of
			// throwing when the statement matches several.
			query.setMaxResults(1);
			return getSingleResult(query, Object.class);
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public List executeNativeQuery(String queryString, Object... params) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			Query query = mgr.createNativeQuery(queryString);
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k + 1, params[k]);
				}
			}
			return query.getResultList();
		} finally {
			if (null != mgr) {
				mgr.close();
			}
		}
	}

	@Override
	public void executeNativeUpdate(String queryString, Object... params) {
		EntityManager mgr = entityManagerFactory.createEntityManager();
		try {
			Query query = mgr.createNativeQuery(queryString);
			if (params != null) {
				for (int k = 0; k < params.length; k++) {
					query.setParameter(k + 1, params[k]);
				}
			}
			// The transaction begins only after every parameter is bound, and it is rolled back in
			// finally if executeUpdate throws.
			mgr.getTransaction().begin();
			query.executeUpdate();
			mgr.getTransaction().commit();
		} finally {
			if (null != mgr) {
				if (mgr.getTransaction().isActive()) mgr.getTransaction().rollback();
				mgr.close();
			}
		}
	}

	/**
	 * Returns the result of invoking getSingleResult on the given Query object,
	 * or null if the query returns no result. The caller is responsible for
	 * calling close on the EntityManager.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getSingleResult(Query query, Class<T> clazz) {
		// Only NoResultException is turned into null. The cast to T is unchecked, so a wrong clazz
		// shows up as a ClassCastException where the caller assigns the result.
		try {
			return (T) query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}
}

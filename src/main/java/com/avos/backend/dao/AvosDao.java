package com.avos.backend.dao;

import com.avos.backend.dao.query.QueryBuilder;
import com.avos.backend.domain.HasId;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * This is the most basic persistence interface.  The main criteria for this interface is that it
 * should be able to be implemented without any special logic.
 */
@Transactional(readOnly = true)
public interface AvosDao {

	String getConnectionUrl();

	/**
	 * Persist an object to the database				
	 */
	@Transactional(readOnly = false)
	void create(HasId obj);

	/**
	 * If invokeJmsHooks is set to false, then the persist SHOULD NOT go 
	 * through the AOP hooks that send the create/update/delete JMS message								
	 */
	@Transactional(readOnly = false)
	void create(HasId obj, boolean invokeJmsHooks);

	/**
	 * Update an object in the database
	 */
	@Transactional(readOnly = false)
	void update(HasId obj);

	/**
	 * If invokeJmsHooks is set to false, then the update SHOULD NOT go 
	 * through the AOP hooks that send the create/update/delete JMS message								
	 */
	@Transactional(readOnly = false)
	void update(HasId obj, boolean invokeJmsHooks);

	/**
	 * Delete an object from the database.
	 */
	@Transactional(readOnly = false)
	void delete(HasId obj);

	/**
	 * If invokeJmsHooks is set to false, then the delete SHOULD NOT go 
	 * through the AOP hooks that send the create/update/delete JMS message								
	 */
	@Transactional(readOnly = false)
	void delete(HasId obj, boolean invokeJmsHooks);

	/**
	 * Retrieve a persistent instance of an object by its primary key.  If no
	 * instance of the object exists in the persistence store then null is
	 * returned.
	 *
	 * @param   <T>    placeholder for object type which will be returned
	 * @param   clazz  object type which will be returned
	 * @param   id     Key value of object
	 *
	 * @return  object instance if found, otherwise null
	 */
	<T extends HasId> T find(Class<T> clazz, final int id);

	/**
	 * Retrieve a persistent instance of an object based on matching arbitrary fields.
	 * 
	 *  
	 * 
	 * Ex: dao.find(User.class, "firstName", "Harrison", "lastName", "Ford"); would return
	 * the User object for Harrison Ford.  This method makes a number of assumptions, namely that
	 * every object is composed with a class="className x" and a three character bind-var, i.e. <code>select x from
	 * className x where x.bindVarKey = whatever</code>
	 *
	 * @param   <T>    placeholder for object type which will be returned
	 * 
	 * @param   clazz  object type which will be returned
	 * @param paramValues the object values to filter by
	 * @return  object instance if found, otherwise null
	 */
	<T> T find(Class<T> clazz, Object ... paramValues);

	/**
	 * Return all objects for the given class type.
	 *
	 * @param   <T>    placeholder for object type which will be returned*
	 * @param   clazz  object type which will be returned
	 *
	 * @return List of objects
	 */
	<T> List<T> query(Class<T> clazz);

	/**
	 * Queries for a set of objects using the supplied query builder and using the default criteria of firstResult = 0 and maxResults = unlimited.
	 *
	 * @param   <T>      placeholder for object type which will be returned
	 * @param   baseClass  object type which will be returned
	 * @param   queryBld    QueryBuilder containing the select, from, where, groupby, orderby, etc.
	 *
	 * @return List containing the resultset
	 */
	<T> List<T> query(Class<T> baseClass, QueryBuilder queryBld);

	/**
	 * Queries for a set of objects using where parameters matching arbitrary fields
	 *
	 * This method makes a number of assumptions, namely that every object is composed with
	 * a class="className x" and a three character bind-var, i.e. <code>select x from
	 * className x where x.bindVarKey = whatever</code>
	 *  
	 * @param   <T>      placeholder for object type which will be returned
	 * @param   clazz  object type which will be returned
	 * 
	 * Ex: dao.query(Customer.class, "user.id",CUSTOMER_ID, "status", 1); would return
	 * all Customers with a User id of X, with status of 1 This method allows you to query against
	 * embedded virtual field members, like user.id.  You cannot however use the variations like
	 * user.id.id
	 *
	 * @param paramValues the object values to filter by
	 * @return List containing the resultset
	 */
	<T> List<T> query(Class<T> clazz, Object ...paramValues);

	/**
	 * Queries for a set of objects using the supplied query builder, starting at firstResult
	 * and returning at most maxResults objects.
	 *
	 * @param   <T>      placeholder for object type which will be returned
	 * @param   clazz  object type which will be returned
	 * @param   queryBld    QueryBuilder containing the select, from, where, groupby, orderby, etc.
	 * @param   firstResult      set the first result to retrieve
	 * @param   maxResults      set the maximum number of results to retrieve
	 *
	 * @return List containing the resultset
	 */
	<T> List<T> query(Class<T> clazz, QueryBuilder queryBld, int firstResult, int maxResults);

	/**
	 * Queries for a set of objects based on the supplied criteria and using a
	 * "in" criteria for one of the inputs.
	 *
	 * @param   <T>           placeholder for object type which will be returned
	 * @param   clazz       object type which will be returned
	 * @param   paramInName   Parameter name for the "in" filter
	 * @param   paramInValues List of ID's to lookup using the "in" statement
	 * @param   otherParamValues  Array containing alternating parameter name/value pairs
	 *
	 * @return List of objects
	 */
	<T> List<T> queryIn(Class<T> clazz, String paramInName, Object[] paramInValues, Object ... otherParamValues);

	/**
	 * Returns a list using the native/dialect-specific query string.  For example,
	 * to select all instances of the ContainerIsoType with id 75 we would use:
	 * <p/>
	 * mgr.queryNativeSql(ContainerIsoType.class, "select * from iso_containers_types where ic_type_id = ?", 75)
	 * <p/>
	 * This is useful because some columns from multiple tables may have the same name like CT.CT_STATUS,
	 * and if you include two tables in a native SQL query with a statement like:
	 * <p/>
	 * SELECT CT.CT_STATUS FROM CONTAINER CT, ....
	 * <p/>
	 * One of the CT_STATUS columns will be randomly sampled and used instead of the desired
	 * statement.
	 *
	 * @param   <T>           placeholder for object type which will be returned
	 * @param   clazz           object type which will be returned
	 * @param   queryString   query string in a language supported by the platform/vendor
	 * @param   params        array containing any parameter values in question mark
	 *                        (positional) notation
	 *
	 * @return List of objects
	 */
	<T> List<T> queryNativeSql(Class<T> clazz, String queryString, Object... params);

	/**
	 * Returns a list of the rows selected by the native/dialect-specific query string
	 * <p/>
	 * This method runs native SQL, not HQL.
	 *
	 * @param   queryString   query string in a language supported by the platform/vendor
	 * @param   params        array containing any parameter values in question mark
	 *                        (positional) notation
	 *
	 * @return List of objects
	 */
	<T> List<T> queryNative(String queryString, Object... params);

	/**
	 * Queries for a set of objects based on the supplied criteria and using a
	 * "in" criteria for one of the inputs.
	 * This query will also only pull back the selectArgs indicated
	 *
	 * @param   <T>           placeholder for object type which will be returned
	 * @param   clazz       object type which will be returned
	 * @param   selectArgs	  objects to select e = Entity e... etc.	
	 * @param   paramInName   Parameter name for the "in" filter
	 * @param   paramInValues List of ID's to lookup using the "in" statement
	 * @param   otherParamValues  Array containing alternating parameter name/value pairs
	 *
	 * @return List of objects
	 */
	<T> List<T> queryNativeIn(Class<T> clazz, List<String> selectArgs, String paramInName, Object[] paramInValues, Object ... otherParamValues);

	/**
	 * Counts number of objects matching the query configuration
	 * 
	 * @param   queryBld      QueryBuilder containing the from, where and optionally the select
	 *
	 * @return		number of objects int
	 */
	int count(QueryBuilder queryBld);

	/**				
	 * Counts number of objects matching the parameters						
	 * 			
	 * @param paramValues matching name, object				
	 */
	int count(Class clazz, Object ... paramValues);

	/**
	 * Executes a query configuration, note this could be an UPDATE or DELETE
	 * 
	 * @param   queryType     accepts UPDATE, INSERT, DELETE only
	 * @param   queryBld      QueryBuilder containing the from, where, values, etc.
	 *					
	 * <code>
	 * bld.setQueryType("UPDATE");
	 * bld.addFrom("HistoryMatch kp");
	 * bld.addValue("kp.status = :value0");
	 * bld.addWhere("kp.disabled = false");
	 * bld.addWhere("kp.enabled = :value1");
	 * bld.setParameter("value0", status);
	 * bld.setParameter("value1", HistoryMatch.MATCH_PENDING);
	 * </code>
	 */
	@Transactional(readOnly = false)
	void execute(QueryBuilder.QueryType queryType, QueryBuilder queryBld);

	/**
	 * Returns a single custom object using the native/dialect-specific query string
	 * to represent the results.  Returns null if no rows were selected.
	 * <p/>
	 * NOTE: the intent of this method is to return a single OBJECT to represent
	 *       the result of a single query, *NOT* a NOTE: list of objects!!!
	 *
	 * @param   queryString   query string in a language supported by the platform/vendor
	 * @param   params        array containing any parameter values in question mark
	 *                        (positional) notation
	 *
	 * @return  object which was selected or null if none were selected
	 */
	@Transactional(readOnly = false)
	Object executeNativeQuerySingle(String queryString, Object... params);

	/**
	 * Returns a list of custom objects using the native/dialect-specific query string
	 * to represent the results.
	 *
	 * @param   queryString   query string in a language supported by the platform/vendor
	 * @param   params        array containing any parameter values in question mark
	 *                        (positional) notation
	 *
	 * @return List of objects
	 */
	@SuppressWarnings("rawtypes")
	List executeNativeQuery(String queryString, Object... params);

	/**
	 * Execute a query that does not have a subsequent result set.
	 *
	 * @param   queryString   query string in a language supported by the platform/vendor
	 * @param   params        array containing any parameter values in question mark
	 *                        (positional) notation
	 */
	@Transactional(readOnly = false)
	void executeNativeUpdate(String queryString, Object... params);
}

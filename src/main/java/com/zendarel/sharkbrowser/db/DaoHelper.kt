package com.zendarel.sharkbrowser.db

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

/**
 * The DAO operations the app runs on every table, in the static form `DaoHelper.op(dao, ...)`.
 * The `db*` extensions below are the same operations called on the DAO.
 */
object DaoHelper {
    fun <T, K> queryBuilder(dao: AbstractDao<T, K>): QueryBuilder<T> = dao.queryBuilder()

    fun <T, K> queryAll(dao: AbstractDao<T, K>): List<T> = dao.loadAll()

    /** Rows whose column [columnName] equals [value]; a null value matches no row. */
    fun <T, K> queryByColumn(dao: AbstractDao<T, K>, columnName: String, value: String?): List<T> =
        if (value == null) emptyList() else dao.queryRaw("WHERE T.\"$columnName\" = ?", value)

    fun <T, K> insert(dao: AbstractDao<T, K>, entity: T): Long = dao.insert(entity)

    fun <T, K> insertOrReplace(dao: AbstractDao<T, K>, entity: T): Long = dao.insertOrReplace(entity)

    fun <T, K> insertInTx(dao: AbstractDao<T, K>, entities: List<T>) = dao.insertInTx(entities)

    /** Inserts an entity without a key, updates one that has it. */
    fun <T, K> save(dao: AbstractDao<T, K>, entity: T) = dao.save(entity)

    fun <T, K> update(dao: AbstractDao<T, K>, entity: T) = dao.update(entity)

    fun <T, K> updateList(dao: AbstractDao<T, K>, entities: List<T>) = dao.updateInTx(entities)

    fun <T, K> delete(dao: AbstractDao<T, K>, entity: T) = dao.delete(entity)

    fun <T, K> deleteList(dao: AbstractDao<T, K>, entities: List<T>) = dao.deleteInTx(entities)
}

fun <T, K> AbstractDao<T, K>.dbQuery(): QueryBuilder<T> = DaoHelper.queryBuilder(this)

val <T, K> AbstractDao<T, K>.dbQuery: QueryBuilder<T>
    get() = DaoHelper.queryBuilder(this)

fun <T, K> AbstractDao<T, K>.dbLoad(key: K): T? = load(key)

fun <T, K> AbstractDao<T, K>.dbLoadAll(): List<T> = DaoHelper.queryAll(this)

fun <T, K> AbstractDao<T, K>.queryFirst(columnName: String, value: String?): List<T> =
    DaoHelper.queryByColumn(this, columnName, value)

fun <T, K> AbstractDao<T, K>.dbInsert(entity: T) = DaoHelper.insert(this, entity)

fun <T, K> AbstractDao<T, K>.dbInsertOrReplace(entity: T) = DaoHelper.insertOrReplace(this, entity)

fun <T, K> AbstractDao<T, K>.dbSave(entity: T) = DaoHelper.save(this, entity)

fun <T, K> AbstractDao<T, K>.dbUpdate(entity: T) = DaoHelper.update(this, entity)

fun <T, K> AbstractDao<T, K>.dbDelete(entity: T) = DaoHelper.delete(this, entity)

fun <T, K> AbstractDao<T, K>.dbDeleteAll(entities: List<T>) = DaoHelper.deleteList(this, entities)

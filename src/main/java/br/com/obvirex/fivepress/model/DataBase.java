/*
 * Declares the local SQLite schema by overriding BaseDB's createTable hook with four CREATE TABLE
 * statements; the constructor only passes the context to BaseDB.
 */
package br.com.obvirex.fivepress.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.obvirex.sdk.BaseDB;

public class DataBase extends BaseDB {

    public DataBase(Context context) {
        super(context);
    }

    @Override
    public void createTable(SQLiteDatabase database) {
        // Every table pairs SQLite's autoincrement _id with its own code column, so the code
        // column is not unique by itself; EdcaoDAO.insert deletes an edition's rows before
        // inserting it again.
        database.execSQL("create table menuj (_id integer primary key autoincrement, cd_menuj int NOT NULL, ds_menuj text NOT NULL, ds_menuj_tipo text NOT NULL, id_menuj_ordem int NOT NULL, ds_menuj_url text NULL, ds_menuj_icone text NOT NULL, id_menuj_bounc int NOT NULL, id_menuj_offline int NOT NULL, qt_menuj_page_view int NULL)");
        database.execSQL("create table edcao (_id integer primary key autoincrement, cd_edcao integer NOT NULL,dt_edcao datetime NOT NULL,ds_edcao_html_zip_cksum text NOT NULL,qt_edcao_pagin integer NOT NULL, id_edcao_free integer NOT NULL,vl_edcao_width integer NOT NULL,vl_edcao_heigh integer NOT NULL)");
        database.execSQL("create table stred (_id integer primary key autoincrement, cd_stred integer NOT NULL,cd_edcao integer NOT NULL,ds_stred_edria text NOT NULL,vl_stred_width int NOT NULL,vl_stred_heigh int NOT NULL,vl_stred_pagin_ini int NOT NULL,vl_stred_pagin_fim int NOT NULL)");
        // Nullable dt_edown_ini and dt_edown_fim track download state: EdcaoDAO.insert writes both
        // as NULL, and downloadProgress stamps dt_edown_ini when it queues the file.
        database.execSQL("create table edown (_id integer primary key autoincrement, cd_edcao int NOT NULL,ds_edown_file varchar(256) NOT NULL,ds_edown_cksum varchar(256) NOT NULL,vl_edown_pagin_inici int NOT NULL,vl_edown_pagin_final int NOT NULL,dt_edown_ini datetime NULL,dt_edown_fim datetime NULL)");
    }

}

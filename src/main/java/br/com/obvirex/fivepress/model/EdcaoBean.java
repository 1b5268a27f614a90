/*
 * Holds one edition's metadata, read from the server JSON or from the edcao table, together with
 * its section and download lists. EdcaoDAO.download fills it and EdcaoDAO.insert turns it into
 * rows; openActivity reads the code, page count and width to start the viewer. It is a plain
 * getter and setter holder with no checks.
 */
package br.com.obvirex.fivepress.model;

import java.util.ArrayList;
import java.util.HashMap;

public class EdcaoBean {

    private int cd_edcao;
    private String dt_edcao;
    private String ds_edcao_html_zip;
    private String ds_edcao_html_zip_cksum;
    private int no_edcao_revis;
    private int qt_edcao_pagin;
    private int id_edcao_free;
    private int vl_edcao_width;
    private int vl_edcao_heigh;

    /**
     * Each map is one stred row, keyed by its column names, with every value as a String;
     * EdcaoDAO.insert escapes these values and quotes them into SQL.
     */
    private ArrayList<HashMap<String, String>> streds = new ArrayList<HashMap<String, String>>();
    /**
     * Each map is one edown row, keyed by column name, with no dates; insert writes both dates as
     * NULL.
     */
    private ArrayList<HashMap<String, String>> edowns = new ArrayList<HashMap<String, String>>();

    /**
     * Returns the live list rather than a copy, and EdcaoDAO.download relies on this by adding
     * rows through getStreds().add.
     */
    public ArrayList<HashMap<String, String>> getStreds() {
        return streds;
    }

    /**
     * Replaces the list reference, so lists handed out earlier no longer affect this bean.
     */
    public void setStreds(ArrayList<HashMap<String, String>> streds) {
        this.streds = streds;
    }

    public ArrayList<HashMap<String, String>> getEdowns() {
        return edowns;
    }

    public void setEdowns(ArrayList<HashMap<String, String>> edowns) {
        this.edowns = edowns;
    }

    public int getQt_edcao_pagin() {
        return qt_edcao_pagin;
    }

    public void setQt_edcao_pagin(int qt_edcao_pagin) {
        this.qt_edcao_pagin = qt_edcao_pagin;
    }

    public int getCd_edcao() {
        return cd_edcao;
    }

    public void setCd_edcao(int cd_edcao) {
        this.cd_edcao = cd_edcao;
    }

    public String getDt_edcao() {
        return dt_edcao;
    }

    public void setDt_edcao(String dt_edcao) {
        this.dt_edcao = dt_edcao;
    }

    public String getDs_edcao_html_zip() {
        return ds_edcao_html_zip;
    }

    public void setDs_edcao_html_zip(String ds_edcao_html_zip) {
        this.ds_edcao_html_zip = ds_edcao_html_zip;
    }

    public String getDs_edcao_html_zip_cksum() {
        return ds_edcao_html_zip_cksum;
    }

    public void setDs_edcao_html_zip_cksum(String ds_edcao_html_zip_cksum) {
        this.ds_edcao_html_zip_cksum = ds_edcao_html_zip_cksum;
    }

    public int getId_edcao_free() {
        return id_edcao_free;
    }

    public void setId_edcao_free(int id_edcao_free) {
        this.id_edcao_free = id_edcao_free;
    }

    public int getNo_edcao_revis() {
        return no_edcao_revis;
    }

    public void setNo_edcao_revis(int no_edcao_revis) {
        this.no_edcao_revis = no_edcao_revis;
    }

    public int getVl_edcao_width() {
        return vl_edcao_width;
    }

    public void setVl_edcao_width(int vl_edcao_width) {
        this.vl_edcao_width = vl_edcao_width;
    }

    public int getVl_edcao_heigh() {
        return vl_edcao_heigh;
    }

    public void setVl_edcao_heigh(int vl_edcao_heigh) {
        this.vl_edcao_heigh = vl_edcao_heigh;
    }
}

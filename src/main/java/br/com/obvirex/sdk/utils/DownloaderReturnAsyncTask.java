/*
 * Plain holder that carries a finished download from doInBackground to onPostExecute.
 */
package br.com.obvirex.sdk.utils;

class DownloaderReturnAsyncTask{
    public String content;
    public int resultCode;
    public int returnType;
    public String url;
}

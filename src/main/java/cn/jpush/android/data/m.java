/*
 * Extends c with more fields; the tests fill a with a page URL, L with a cached path and set p_2.
 */
package cn.jpush.android.data;

public class m extends c {
    public String a;
    public String L;
    public int H;
    public boolean p_2;
}

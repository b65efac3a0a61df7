/*
 * Stand-in for the Bmob backend SDK's row type: BmobQuery fills a subclass's fields from a row.
 */
package cn.bmob.v3;

public class BmobObject {
}

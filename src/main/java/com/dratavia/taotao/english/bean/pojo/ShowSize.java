/*
 * An empty type with no fields, so it carries no data.
 */
package com.dratavia.taotao.english.bean.pojo;

public class ShowSize {

}

/*
 * Empty subclass of BaseModel that adds no fields or methods.
 */
package com.zendarel.sharkbrowser.module.base;

public class ExtendedModel extends BaseModel {
}

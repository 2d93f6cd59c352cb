/*
 * One validation step that reads a MeasureBean and records its findings on that same bean.
 */
package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;

public interface IRule {
	void test(MeasureBean data);
}

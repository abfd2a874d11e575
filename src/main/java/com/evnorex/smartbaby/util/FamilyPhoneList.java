/*
 * Validates each name and phone pair in add before storing it, with the rule for blank pairs
 * chosen at construction.
 */
package com.evnorex.smartbaby.util;

import com.evnorex.smartbaby.model.bean.FamilyPhone;

import java.util.ArrayList;

/**
 * 亲情号码/白名单号码列表，由对话框里的一组组"姓名+号码"填成，再用 JsonUtils.list2Json 转成
 * 上传的JSON数组。
 * <p>
 * add 只收下有效的一组：姓名不为空且不含换行，号码是数字。姓名和号码都没填的一组不是错误，
 * 按构造时的 required 决定：false 时跳过（返回true，不加入列表），true 时拒绝。
 */
public class FamilyPhoneList extends ArrayList<FamilyPhone> {

	private static final long serialVersionUID = 1L;

	/** 是否每一组都必须填写 */
	private final boolean required;

	/**
	 * @param required true 每组都必须填写；false 姓名和号码都空的一组跳过
	 */
	public FamilyPhoneList(boolean required) {
		this.required = required;
	}

	/**
	 * 加入一组号码。
	 *
	 * @return true 已加入或（可选的空组）已跳过；false 这一组填写有误，没有加入
	 */
	@Override
	public boolean add(FamilyPhone familyPhone) {
		String name = familyPhone.getName();
		String mobile = familyPhone.getMobile();
		// The blank check comes first, so with required false a pair of two empty strings returns
		// true while the size stays the same.
		if (StringUtils.isEmpty(name) && StringUtils.isEmpty(mobile)) {
			return !required;
		}
		// A name containing a line break, such as "Mom\n", or a number for which
		// StringUtils.validateNumber returns true, is refused.
		if (StringUtils.isEmpty(name) || name.indexOf("\n") != -1
				|| StringUtils.validateNumber(mobile)) {
			return false;
		}
		return super.add(familyPhone);
	}
}

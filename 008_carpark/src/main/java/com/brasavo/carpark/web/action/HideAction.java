/*
 * Serves two admin pages: one edits and dry-runs the carpark's stored vehicle-type script, and one
 * manages a separate page password and the encrypted software validity date. Both handlers refuse
 * service when the local config's host_use flag is 1. The script page reads and writes the shared
 * Carpark object held by the service context and renders the cartypeRule template. The validity
 * page runs in a fixed order: set the page password, authenticate with op=auth to receive a
 * ten-minute encrypted token, then send op=doAuth with that token to store a new date. Its ajax
 * steps get JSON replies.
 */
package com.brasavo.carpark.web.action;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action
public class HideAction {

	/**
	 * Handles three modes through the op parameter: "save" persists the script, "test" runs a
	 * submitted script against sample plate data without saving it, and any other value just shows
	 * the stored script. Every path that does not stop early ends in the cartypeRule template,
	 * reading the request attributes set here.
	 */
	@Path("/cartypeScript.action")
	public void cartypeScript(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1) {
			WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>禁止访问</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>请访问服务器地址</div></html>");
			return;
		}
		CarparkUser user = WebUtil.getLoginManageUser(request);
		if (user == null) {
			WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>未登录</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>未登录请先登录</div></html>");
			return;
		}
		// Only the user whose code is exactly "admin" may pass; other logged-in users get an error
		// page.
		if (!"admin".equals(user.getUser_code())) {
			WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>无权限</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>无权限访问，只能超级管理员访问此页面</div></html>");
			return;
		}
		String op = request.getParameter("op");
		if ("save".equals(op)) {
			String cartype_script = request.getParameter("cartype_script");
			if (cartype_script == null) {
				WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>缺少参数</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>缺少参数</div></html>");
				return;
			}
			cartype_script = cartype_script.trim();
			// A null stored script counts as "", so saving an empty script when none is stored
			// issues no database write.
			String cartype_script0 = ServiceUtil.getServiceContext().getCarpark().getCartype_script();
			if (cartype_script0 == null) {
				cartype_script0 = "";
			}
			// The database is written only when the text changed, so re-saving the same script
			// always reports success without an update.
			if (!cartype_script.equals(cartype_script0)) {
				Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				CommonParam updateP = new CommonParam(commonDaoService.getTableName(Carpark.class));
				updateP.addUpdate("cartype_script", cartype_script);
				updateP.addEQ("id", carpark.getId());
				int count = commonDaoService.update(updateP);
				// A zero row count stops here and leaves the cached Carpark untouched. The
				// in-memory copy is changed only after the row update succeeds, so the cache and
				// the table stay in step.
				if (count == 0) {
					WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>保存失败</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>保存失败</div></html>");
					return;
				} else {
					carpark.setCartype_script(cartype_script);
				}
			}
			// The trimmed script is echoed back so the page shows exactly what was stored.
			request.setAttribute("cartype_script", cartype_script);
			request.setAttribute("saveSuccess", "1");
		} else if ("test".equals(op)) {
			String cartype_script = request.getParameter("cartype_script");
			if (cartype_script == null) {
				WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>缺少参数</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>缺少参数</div></html>");
				return;
			}
			cartype_script = cartype_script.trim();
			request.setAttribute("cartype_script", cartype_script);

			String test_cameraType = request.getParameter("test_cameraType");
			String test_plateNumber = request.getParameter("test_plateNumber");
			String test_plateColor = request.getParameter("test_plateColor");
			String test_plateTypeDes = request.getParameter("test_plateTypeDes");
			String test_carTypeDes = request.getParameter("test_carTypeDes");

			Map<Object, Object> eMap = new HashMap<Object, Object>();
			eMap.put("plateNumber", test_plateNumber);
			eMap.put("cameraType", test_cameraType);
			eMap.put("plateColor", test_plateColor);
			eMap.put("plateTypeDes", test_plateTypeDes);
			eMap.put("carTypeDes", test_carTypeDes);

			// The script's output must begin with one of these prefixes. merchType records which
			// one matched: 1 for plate type, 2 for car type, -1 for no usable output.
			String plateTypePX = "plateType:";
			String carTypePX = "carType:";
			int merchType = -1;
			boolean execpt = false;
			String exeResult = null;
			// An empty script is never executed. merchType stays -1 and the page reports that
			// default types apply.
			if (cartype_script.length() > 0) {
				try {
					// The script is evaluated as a one-line template with the five test values
					// bound by name, so a script can refer to plateNumber, cameraType, plateColor,
					// plateTypeDes and carTypeDes.
					exeResult = ServiceUtil.getServiceContext().getDynStringTemplate().createOneLineString(cartype_script, eMap).toString();
					// An empty output leaves merchType at -1 and is not treated as an error.
					if (exeResult != null && exeResult.length() > 0) {
						if (exeResult.startsWith(plateTypePX)) {
							merchType = 1;
						} else if (exeResult.startsWith(carTypePX)) {
							merchType = 2;
						} else {
							execpt = true;
							request.setAttribute("exeResult", new StringBuilder("<span style='color:red;'>脚本输出结果错误，请检查，输出结果：").append(escapeHtml(exeResult)).append("</span>&nbsp;&nbsp;原因：不是以").append(plateTypePX).append("或者").append(carTypePX).append("开头").toString());
						}
					}
				} catch (Exception ex) {
					execpt = true;
					// Any failure while running the script is reported on the page with the
					// exception's message instead of being thrown to the caller.
					request.setAttribute("exeResult", new StringBuilder("<span style='color:red;'>脚本输出结果错误，请检查！</span>&nbsp;&nbsp;原因：").append(ex.getMessage()).toString());
				}
			}
			// When execpt is set, exeResult already holds the error markup, so no result line is
			// built.
			if (!execpt) {
				if (exeResult == null) {
					exeResult = "";
				}
				request.setAttribute("exeResult", escapeHtml(exeResult));
				// Builds a label like 【ABC】(blue、small): the plate number in brackets, then the
				// non-empty color, plate-type and car-type descriptions joined by 、. The
				// parentheses are left off when all three are empty.
				String plateInfo = new StringBuilder("【").append(test_plateNumber).append("】").toString();
				String extra = "";
				if (test_plateColor != null && test_plateColor.length() > 0) {
					if (extra.length() > 0) {
						extra = extra + "、";
					}
					extra = extra + test_plateColor;
				}
				if (test_plateTypeDes != null && test_plateTypeDes.length() > 0) {
					if (extra.length() > 0) {
						extra = extra + "、";
					}
					extra = extra + test_plateTypeDes;
				}
				if (test_carTypeDes != null && test_carTypeDes.length() > 0) {
					if (extra.length() > 0) {
						extra = extra + "、";
					}
					extra = extra + test_carTypeDes;
				}
				if (extra.length() > 0) {
					plateInfo = plateInfo + "(" + extra + ")";
				}
				if (merchType == 1) {
					// Strips the prefix and spaces, so "plateType: Monthly" leaves "Monthly" to
					// look up by name.
					exeResult = exeResult.substring(plateTypePX.length()).trim();
					String matched = null;
					String defaultTypeName = null;
					Map<String, CarparkPassportType> typeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
					// Looks for a registered passport type whose name equals the script output.
					// While scanning, it remembers a type numbered 0 as the default; if several
					// are numbered 0, the last one seen wins. After a match the default is not
					// needed, so breaking early is harmless.
					for (CarparkPassportType c : typeMap.values()) {
						if (exeResult.equals(c.getPassport_type_name())) {
							matched = c.getPassport_type_name();
							break;
						}
						if (c.getPassport_type_number().intValue() == 0) {
							defaultTypeName = c.getPassport_type_name();
						}
					}
					if (matched != null) {
						request.setAttribute("result", new StringBuilder(plateInfo).append("的车牌/卡类型为: ").append(matched).toString());
					} else {
						if (defaultTypeName == null) {
							defaultTypeName = "";
						}
						// Two fallback messages separate a name the script gave but the system
						// does not know from a script that gave nothing after the prefix. Either
						// way the default name is shown, or "" if no type is numbered 0.
						if (exeResult.length() > 0) {
							request.setAttribute("result", new StringBuilder(plateInfo).append("的车牌/卡类型为: ").append(defaultTypeName).append(", 脚本判断为: ").append(exeResult).append(", 但是此车牌/卡类型未在系统中注册，所以使用默认车牌/卡类型").toString());
						} else {
							request.setAttribute("result", new StringBuilder(plateInfo).append("的车牌/卡类型为: ").append(defaultTypeName).append(", 脚本判断未找到符合条件的车辆类型, 所以使用默认车牌/卡类型").toString());
						}
					}
				} else if (merchType == 2) {
					// Same lookup as the plate-type branch, but against the car-type map and
					// car_type_number 0 for the default.
					exeResult = exeResult.substring(carTypePX.length()).trim();
					String matched = null;
					String defaultCarTypeName = null;
					Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
					for (CarparkCarType c : carTypeMap.values()) {
						if (exeResult.equals(c.getCar_type_name())) {
							matched = c.getCar_type_name();
							break;
						}
						if (c.getCar_type_number().intValue() == 0) {
							defaultCarTypeName = c.getCar_type_name();
						}
					}
					if (matched != null) {
						request.setAttribute("result", new StringBuilder(plateInfo).append("的车辆类型为: ").append(matched).toString());
					} else {
						if (defaultCarTypeName == null) {
							defaultCarTypeName = "";
						}
						if (exeResult.length() > 0) {
							request.setAttribute("result", new StringBuilder(plateInfo).append("的车辆类型为: ").append(defaultCarTypeName).append(", 脚本判断为: ").append(exeResult).append(", 但是此车辆类型未在系统中注册，所以使用默认车辆类型").toString());
						} else {
							request.setAttribute("result", new StringBuilder(plateInfo).append("的车辆类型为: ").append(defaultCarTypeName).append(", 脚本判断未找到符合条件的车辆类型, 所以使用默认车辆类型").toString());
						}
					}
				} else {
					// Reached when the script is empty or its output was empty, so neither prefix
					// applies.
					request.setAttribute("result", new StringBuilder(plateInfo).append(" 使用默认的车辆类型与车牌类型处理").toString());
				}
			}
		} else {
			// Default view: shows the stored script, using "" when none is stored.
			String cartype_script = ServiceUtil.getServiceContext().getCarpark().getCartype_script();
			if (cartype_script == null) {
				cartype_script = "";
			}
			request.setAttribute("cartype_script", cartype_script);
		}
		WebUtil.dispathTemplatePage("cartypeRule", request, response);
	}

	/**
	 * Replaces & first, so the entities added by the later replacements are not escaped a second
	 * time; "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Serves the page-password and validity-date steps. While no password is stored, only
	 * doModifyPwd is handled; every other op gets the activation form.
	 */
	@Path("/modifyAuthDate2.action")
	public void modifyAuthDate2(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1) {
			WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>禁止访问</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>请访问服务器地址</div></html>");
			return;
		}
		String op = request.getParameter("op");
		if ("doModifyPwd".equals(op)) {
			CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			String oldPwd0 = config.getHide_pwd();
			String oldpwd = request.getParameter("oldpwd");
			if (oldpwd != null && oldpwd.length() != 0) {
				String newpwd = request.getParameter("newpwd");
				if (newpwd != null && newpwd.length() != 0) {
					// New passwords need at least 6 characters; only their MD5 hash is stored in
					// hide_pwd.
					if (newpwd.length() < 6) {
						WebUtil.printFinshJson(1, "新密码长度至少6位!", response);
						return;
					}
					// With a password already set, the old one must match by hash. With none set,
					// the fixed activation code must be given instead, and it may not be reused as
					// the new password.
					if (oldPwd0 != null && oldPwd0.length() != 0) {
						if (!CryptoUtil.MD5Encode(oldpwd).equals(oldPwd0)) {
							WebUtil.printFinshJson(1, "旧密码错误!", response);
							return;
						}
					} else {
						if (!"999999999".equals(oldpwd)) {
							WebUtil.printFinshJson(1, "激活码错误!", response);
							return;
						}
						if (oldpwd.equals(newpwd)) {
							WebUtil.printFinshJson(1, "新密码不能和激活码相同!", response);
							return;
						}
					}
					// An existing user who submits the same password as old and new gets no write
					// but still sees the success message.
					if (!oldpwd.equals(newpwd)) {
						String hide_pwd = CryptoUtil.MD5Encode(newpwd);
						CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
						updateP.addUpdate("hide_pwd", hide_pwd);
						updateP.addEQ("id", config.getId());
						int count = commonDaoService.update(updateP);
						// Anything other than exactly one updated row is treated as failure, and
						// the cached config keeps its previous hash.
						if (count != 1) {
							WebUtil.printFinshJson(1, "操作失败!请重新提交数据", response);
							return;
						} else {
							config.setHide_pwd(hide_pwd);
						}
					}
					String sucMsg = "操作成功！";
					// The check uses oldPwd0, read before the update, so "activated" is added only
					// on first-time setup.
					if (oldPwd0 == null || oldPwd0.length() == 0) {
						sucMsg = sucMsg + "功能已激活。";
					}
					sucMsg = sucMsg + "<br>请牢记新密码！忘记后将不可更改！<br>稍后将以新密码重新进行操作！";
					WebUtil.printFinshJson(0, sucMsg, response);
				} else {
					WebUtil.printFinshJson(1, "请输入新密码", response);
				}
			} else {
				if (oldPwd0 != null && oldPwd0.length() != 0) {
					WebUtil.printFinshJson(1, "请输入旧密码", response);
				} else {
					WebUtil.printFinshJson(1, "请输入激活码", response);
				}
			}
		} else {
			String oldPwd = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHide_pwd();
			if (oldPwd == null || oldPwd.length() == 0) {
				request.setAttribute("opattr", "modifyPwd");
				request.setAttribute("newUse", "1");
				request.setAttribute("title", "功能需要激活");
				WebUtil.dispath("/pages/modifyAuthDate2.html", request, response);
				return;
			}
			// With no op, the login form is shown; timeout=1 adds the expiry notice that the page
			// sends back after a doAuth reply of "repwd".
			if (op == null) {
				String timeout = request.getParameter("timeout");
				if (timeout != null && "1".equals(timeout)) {
					request.setAttribute("errMsg", "操作超时,页面已过期，请重新输入密码!");
				}
				request.setAttribute("opattr", "showLogin");
				request.setAttribute("title", "权限认证");
				WebUtil.dispath("/pages/modifyAuthDate2.html", request, response);
			} else if ("auth".equals(op)) {
				String pwd = request.getParameter("pwd");
				if (pwd != null && pwd.length() != 0) {
					// On a wrong password the login form is shown again with an error, and no
					// token is issued.
					if (!CryptoUtil.MD5Encode(pwd).equals(oldPwd)) {
						request.setAttribute("opattr", "showLogin");
						request.setAttribute("title", "权限认证");
						request.setAttribute("errMsg", "密码错误!");
						WebUtil.dispath("/pages/modifyAuthDate2.html", request, response);
						return;
					}
					Date authDate = null;
					// The stored date is decrypted with the DB key and parsed. Any failure is
					// swallowed, so the form just shows an empty date rather than an error.
					try {
						Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
						if (carpark.getValid_date() != null && carpark.getValid_date().length() > 0) {
							Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
							String vd = CryptoUtil.decrypt(carpark.getValid_date(), "UTF-8", key, key.getAlgorithm());
							authDate = new SimpleDateFormat("yyyy-MM-dd").parse(vd);
						}
					} catch (Exception ex) {
					}
					String valid_date = "";
					if (authDate != null) {
						valid_date = new SimpleDateFormat("yyyy-MM-dd").format(authDate);
					}
					request.setAttribute("valid_date", valid_date);

					// encrypted token for the doAuth step, valid for 10 minutes
					Map<String, String> tokenMap = new HashMap<String, String>();
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MINUTE, 10);
					// vt is an absolute expiry in epoch milliseconds, now plus 10 minutes, and na
					// ties the token to the doAuth step; doAuth checks both after decrypting with
					// the same key.
					tokenMap.put("vt", String.valueOf(calendar.getTimeInMillis()));
					tokenMap.put("na", "modifyAuthDate2.doAuth");
					String tokenS = GsonBuilder.create().toJson(tokenMap);
					Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
					String encryptedToken = CryptoUtil.encrypt(tokenS, "UTF-8", key, key.getAlgorithm());
					request.setAttribute("token", encryptedToken);
					request.setAttribute("opattr", "showAuthDate");
					request.setAttribute("title", "软件二次授权");
					WebUtil.dispath("/pages/modifyAuthDate2.html", request, response);
				} else {
					request.setAttribute("opattr", "showLogin");
					request.setAttribute("title", "权限认证");
					request.setAttribute("errMsg", "请输入密码");
					WebUtil.dispath("/pages/modifyAuthDate2.html", request, response);
				}
			} else if ("doAuth".equals(op)) {
				// A missing token, a failed decrypt or parse, a wrong na, or a passed vt all
				// produce code 10 with "repwd", telling the page to ask for the password again.
				try {
					String token = request.getParameter("token");
					if (token == null || token.length() == 0) {
						WebUtil.printFinshJson(10, "repwd", response);
						return;
					}
					Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
					String vd = CryptoUtil.decrypt(token, "UTF-8", key, key.getAlgorithm());
					Map<?, ?> vmap = GsonBuilder.create().fromJson(vd, HashMap.class);
					if (!"modifyAuthDate2.doAuth".equals(vmap.get("na"))) {
						WebUtil.printFinshJson(10, "repwd", response);
						return;
					}
					long vt = Long.parseLong(vmap.get("vt").toString());
					if (System.currentTimeMillis() > vt) {
						WebUtil.printFinshJson(10, "repwd", response);
						return;
					}
				} catch (Exception ex) {
					WebUtil.printFinshJson(10, "repwd", response);
					return;
				}
				String valid_date0 = request.getParameter("valid_date");
				if (valid_date0 != null && valid_date0.length() != 0) {
					try {
						// The parse only checks that the text reads in yyyy-MM-dd form. The
						// submitted string itself, not the parsed date, is what gets encrypted and
						// stored.
						new SimpleDateFormat("yyyy-MM-dd").parse(valid_date0);
					} catch (Exception ex) {
						WebUtil.printFinshJson(1, "有效期格式错误，请重新选择", response);
						return;
					}
					Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
					Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
					String validDate = CryptoUtil.encrypt(valid_date0, "UTF-8", key, key.getAlgorithm());
					// The new ciphertext is compared with the stored one. When they are equal, no
					// update is issued and success is still returned.
					if (!validDate.equals(carpark.getValid_date())) {
						CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						CommonParam updateP = new CommonParam(commonDaoService.getTableName(Carpark.class));
						updateP.addUpdate("valid_date", validDate);
						updateP.addEQ("id", carpark.getId());
						int count = commonDaoService.update(updateP);
						if (count != 1) {
							WebUtil.printFinshJson(1, "操作失败!请重新提交数据", response);
							return;
						} else {
							// The cached Carpark gets the new encrypted value only after exactly
							// one row was updated.
							carpark.setValid_date(validDate);
						}
					}
					WebUtil.printFinshJson(0, "success", response);
				} else {
					WebUtil.printFinshJson(1, "请选择软件使用授权有效截止日期", response);
				}
			} else {
				// Any op other than the ones above gets a missing-parameter page once a password
				// exists.
				WebUtil.printFinshHtml(response, "<!DOCTYPE html><html><head>缺少参数</head><div style='font-size:16px;margin-top:30px;color:red;' align='center'>缺少参数</div></html>");
			}
		}
	}
}

/*
 * Serves the admin authority pages: the application user list, role create/update/delete, a user
 * picker, root ACL grants, a per-user ACL view and role-to-function assignment. Each handler sets
 * the menu highlight attributes and basePath, checks admin rights, and performs the mutation named
 * by its "method" parameter. It then reloads lists from Facade into request attributes for its
 * view. Because lists are read after the mutation, the page shows the result.
 */
package cn.melneria.search.ks.admin.controller;

import cn.melneria.search.common.web.Env;
import cn.melneria.search.common.web.EnvUtils;
import cn.melneria.security.authentication.Client;
import cn.melneria.security.authentication.UserInfo;
import cn.melneria.security.authorization.Facade;
import cn.melneria.security.authorization.Function;
import cn.melneria.security.authorization.Role;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every handler requires Facade.isAdmin for the current user. Anyone else gets the
 * "authority/message" view with MSG_NO_AUTHORITY. Most handlers read the user from the "__USER__"
 * request attribute set by IndexController.checkLogin (called by checkLogin below before every
 * handler), but acl1.do reads the "_user_" session attribute.
 */
@Controller
@RequestMapping("/admin/authority")
public class AuthorityController {
	/**
	 * Public non-final static, so it is shared by every handler and can be reassigned from any
	 * code.
	 */
	public static String MSG_NO_AUTHORITY = "没有权限！";

	/**
	 * Runs before every handler in this controller; its boolean result is discarded and no
	 * redirect is sent, so an unrecognized request still reaches the handler without "__USER__".
	 */
	@ModelAttribute
	public void checkLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		IndexController.checkLogin(request, response, null);
	}

	/**
	 * 用户列表
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws MalformedURLException 
	 */
	@RequestMapping("user-list.do")
	public String userList(HttpServletRequest request,
			HttpServletResponse response) throws MalformedURLException {
		IndexController.setBasePath(request);// 设置相对路径的绝对路径，指向basePath
		// 此处用于权限标亮
		request.setAttribute("childmenu", 1);
		request.setAttribute("showmenu", 3);

		UserInfo user = (UserInfo) request.getAttribute("__USER__");
		//是否有总站权限
		if (user != null && Facade.isAdmin(user.getId())) {
			request.setAttribute("USER_LIST", Facade.listUsersInApplication());
			return "authority/user-list";
		} else {
			request.setAttribute("message", MSG_NO_AUTHORITY);
			return "authority/message";
		}
	}

	/**
	 * 角色列表
	 * 
	 * @param request
	 * @param response
	 * @param id
	 * @param method
	 * @param name
	 * @param description
	 * @param rank
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws MalformedURLException 
	 */
	@RequestMapping("role-list.do")
	public String roleList(HttpServletRequest request,
			HttpServletResponse response, @RequestParam(required = false) Integer id,
			@RequestParam(required = false) String method,
			@RequestParam(required = false) String name,
			@RequestParam(required = false) String description,
			@RequestParam(required = false) String rank
			) throws UnsupportedEncodingException, MalformedURLException {
		IndexController.setBasePath(request);// 设置相对路径的绝对路径，指向basePath
		request.setAttribute("childmenu", 2);
		request.setAttribute("showmenu", 3);
		UserInfo user = (UserInfo) request.getAttribute("__USER__");
		if (user != null && Facade.isAdmin(user.getId())) {
			request.setCharacterEncoding("GBK");
			// method selects the action; null or any other value only lists roles. For create and
			// update, rank goes through Integer.parseInt, so a missing or non-numeric rank throws
			// NumberFormatException.
			if ("create".equals(method)) {
				Role role = new Role();
				role.setName(name);
				role.setDescription(description);
				role.setRank(Integer.parseInt(rank));
				role.setApplication(Facade.getApplication());//设置角色所属应用
				Facade.createRole(role);
			}else if("update".equals(method)){
				// update loads the existing role by id and overwrites only name, description and
				// rank, keeping its application.
				Role role = Facade.getRole(id);
				role.setName(name);
				role.setDescription(description);
				role.setRank(Integer.parseInt(rank));
				Facade.updateRole(role);
			}else if("delete".equals(method)){
				Facade.removeRole(id);
			}
			
			// 暂不做分页，一般情况下认为角色数量不多
			List roleList = Facade.getRoles();
			request.setAttribute("ROLE_LIST", roleList);
			return "authority/role-list";
		} else {
			request.setAttribute("message", MSG_NO_AUTHORITY);
			return "authority/message";
		}
	}
	
	/**
	 * 选择用户
	 * @param request
	 * @param response
	 * @param account
	 * @param areaId
	 * @param departmentId
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws MalformedURLException 
	 */
	@RequestMapping("sel-user.do")
	public String selUser(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(required = false) String account,
      @RequestParam(defaultValue="0",required=false) Integer areaId,
      @RequestParam(defaultValue="0",required=false) Integer departmentId
			) throws UnsupportedEncodingException, MalformedURLException {
		IndexController.setBasePath(request);// 设置相对路径的绝对路径，指向basePath
		request.setAttribute("childmenu", 2);
		request.setAttribute("showmenu", 3);
		UserInfo user = (UserInfo) request.getAttribute("__USER__");
		if (user != null && Facade.isAdmin(user.getId())) {
			request.setCharacterEncoding("GBK");
			
			String html = null;
			// A non-empty account takes precedence; otherwise the lookup uses areaId and
			// departmentId, each defaulting to 0.
			if (account != null && !"".equals(account)) {
			  html = Client.getUserListHtml(account);
			}else{
			  html = Client.getUserListHtml(areaId.intValue(), departmentId.intValue());
			}
			
			//.jsp转成.do
			html = html.replaceAll(".jsp", ".do");
			
			request.setAttribute("html", html);
			return "authority/getUserList";
		} else {
			request.setAttribute("message", MSG_NO_AUTHORITY);
			return "authority/message";
		}
	}
	/**
	 * 权限列表
	 * 
	 * @param request
	 * @param response
	 * @param method
	 * @param userId
	 * @param roleId
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("acl1.do")
	public String autchority(HttpServletRequest request,
			HttpServletResponse response, @RequestParam(required = false) String method,
			@RequestParam(required = false) Long userId,
			@RequestParam(required = false) Integer roleId) throws Exception {
		request.setAttribute("childmenu", 3);
		request.setAttribute("showmenu", 3);
		IndexController.setBasePath(request);// 设置相对路径的绝对路径，指向basePath
		Env env = EnvUtils.getEnv();
		env.setRequest(request);

		HttpSession session = request.getSession();
		UserInfo user = (UserInfo) session.getAttribute("_user_");
		if (user != null && Facade.isAdmin(user.getId())) {
			request.setCharacterEncoding("GBK");
			if ("create".equals(method)) {
				// Any Throwable from the insert is reported as an already existing ACL entry, and
				// the ACL list is not rendered in that case.
				try {
					Facade.addACLItem(roleId, userId);
				} catch (Throwable t) {
					request.setAttribute("message", "ACL项重复，用户已经有权限！");
					return "authority/message";
				}
			} else if ("del".equals(method)) {
				Facade.removeACLItem(roleId, userId);
			}
			// 暂不做分页，一般情况下认为角色、权限数量不多
			List roles = Facade.getRoles();
			List ACL = Facade.listACLOfRoot();
			request.setAttribute("ROLE_LIST", roles);
			request.setAttribute("ACL", ACL);
			return "authority/acl1";
		} else {
			request.setAttribute("message", MSG_NO_AUTHORITY);
			return "authority/message";
		}
	}

	/**
	 * 用户信息
	 * 
	 * @param request
	 * @param response
	 * @param method
	 * @param userId
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws MalformedURLException 
	 */
	@RequestMapping("user.do")
	public String user(HttpServletRequest request,
			HttpServletResponse response, @RequestParam(required = false) String method,
			@RequestParam(required = false) String userId
			) throws UnsupportedEncodingException, MalformedURLException {
		IndexController.setBasePath(request);// 设置相对路径的绝对路径，指向basePath
		request.setAttribute("childmenu", 1);
		request.setAttribute("showmenu", 3);
		UserInfo user = (UserInfo) request.getAttribute("__USER__");
		// 是否有总站权限
		if (user != null && Facade.isAdmin(user.getId())) {
			request.setCharacterEncoding("GBK");
			// Checked before any parsing, because Long.parseLong below and Client.getUser both
			// need the id; a non-numeric id still throws NumberFormatException.
			if(userId == null){
				request.setAttribute("message", "userId参数没指定！");
				return "authority/message";
			}
			if ("create".equals(method)) {
			}else if("del".equals(method)){
			}	
			// 暂不做分页，一般情况下认为角色数量不多
			List roles = Facade.getRoles();
			List ACL = Facade.listACLOfUser(Long.parseLong(userId));
			request.setAttribute("user",  Client.getUser(userId));
			request.setAttribute("ROLE_LIST", roles);
			request.setAttribute("ACL", ACL);
			request.setAttribute("userId", userId);
			// The full user list is added too, so the view can switch between users.
			request.setAttribute("USER_LIST", Facade.listUsersInApplication());
			return "authority/user";
		} else {
			request.setAttribute("message", MSG_NO_AUTHORITY);
			return "authority/message";
		}
	}
	/**
	 * 角色权限
	 * 
	 * @param request
	 * @param response
	 * @param roleId
	 * @param method
	 * @return
	 */
	@RequestMapping("role-function.do")
	public String roleFunction(HttpServletRequest request,
			HttpServletResponse response, @RequestParam(required = false) Integer roleId,
			@RequestParam(required = false) String method
			) throws UnsupportedEncodingException, MalformedURLException {
		IndexController.setBasePath(request);// 设置相对路径的绝对路径，指向basePath
		request.setAttribute("childmenu", 2);
		request.setAttribute("showmenu", 3);
		UserInfo user = (UserInfo) request.getAttribute("__USER__");
		// 是否有总站权限
		if (user != null && Facade.isAdmin(user.getId())) {
			request.setCharacterEncoding("GBK");
			
			// Syncs the role's functions with the checked boxes by diffing. oldSet starts as the
			// current ids; a selected id already present is removed from it, and an absent one is
			// added to the role. Whatever remains was unchecked and is removed. Example: the role
			// has {1,2,3} and the form sends 2,4, so 4 is added and 1 and 3 are removed.
			if ("save".equals(method)) {
				String fs[] = request.getParameterValues("selRight");
				// With no box checked the parameter is null; treating it as empty removes every
				// current function.
				if(fs==null)fs = new String[]{};
				List oldFunctions = Facade.listFunntionsInRole(roleId);
				HashSet oldSet = new HashSet();
				int c=oldFunctions.size();
				for(int i=0;i<c;i++){
					Function function = (Function) oldFunctions.get(i);
					// Ids are stored as strings so they compare directly with the submitted
					// parameter values.
					oldSet.add(function.getId()+"");
				}
				int c1 = fs.length;
				for(int i=0;i<c1;i++){
					String f = fs[i];
					if(oldSet.contains(f)){
						oldSet.remove(f);
					}else{
						//增加新的role function
						Facade.addFunctionToRole(roleId, Integer.parseInt(fs[i]));
					}
				}
				// 剩余的旧权限已被取消选择，从角色中移除
				Iterator it = oldSet.iterator();
				while (it.hasNext()) {
					String f = (String) it.next();
					int fid = Integer.parseInt(f);
					Facade.removeFunctionFromRole(roleId,fid);
				}
			}
			// Loaded after any save, so ROLE_FUNCTION reflects the new assignment.
			List roleList = Facade.getRoles();
			List allFunctions = Facade.getFunctions();
			List roleFunctions = Facade.listFunntionsInRole(roleId);
			request.setAttribute("ROLE_LIST", roleList);
			request.setAttribute("ALL_FUNCTION", allFunctions);
			request.setAttribute("ROLE_FUNCTION", roleFunctions);
			request.setAttribute("roleId", roleId);
			return "authority/role-function";
		} else {
			request.setAttribute("message", MSG_NO_AUTHORITY);
			return "authority/message";
		}
	}
}

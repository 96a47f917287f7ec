/*
 * Serves the booth/host settings screens of a car park's management web app. One page handler
 * lists the hosts and shows one selected host's channel assignments and network state, and three
 * JSON handlers add, update and delete host records. Handlers read the car park and project ids
 * from the shared service context and scope their database work to them. Channel ownership is
 * stored in the channel table's managed_host_no and slave_managed_host_no columns, so host changes
 * also rewrite those columns. Each write handler does all its writes and an operation-log entry in
 * one SqlSession, committing after the last step and rolling back and rethrowing on any exception.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

@Action("/manage")
public class CarparkHostSettingAction {
	/**
	 * 查询主机设置列表
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Permission("系统设置-基础设置-岗亭/主机设置(查询)")
	@LeftMenu(name = "岗亭/主机设置", parent_name = "基础设置", order = 113)
	@Path("/showCarparkHost.action")
	public void showCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Builds the request attributes for the carparkHost view: the server host, the other
		// hosts, the selected host, that host's master and slave channel lists with area
		// descriptions, channel counts, online state and IP-conflict hints.
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		List<CarparkHost> hostList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("host_no"), CarparkHost.class, null);
		// The map is built before the server entry is removed from hostList below, so host_no
		// lookups through hostsMap can still return the server host.
		Map<String, CarparkHost> hostsMap = ServiceUtil.toMap(hostList,
				"host_no");
		CarparkHost serverHost = null;
		// Removes the server host from hostList and keeps it apart. Only the first match is taken,
		// because the matching branch falls through to the break while non-matching hosts
		// continue.
		Iterator<CarparkHost> its = hostList.iterator();
		while (its.hasNext()) {
			CarparkHost host = its.next();
			// When this machine's local config has host_use 1 (booth client), the server is the
			// first host with host_use 2 or 3. Otherwise it is the host whose host_no equals the
			// context's local host number.
			if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
					.getHost_use().intValue() == 1) {
				if ((host.getHost_use().intValue() == 2)
						|| (host.getHost_use().intValue() == 3)) {
					its.remove();
					serverHost = host;
				} else {
					continue;
				}
			} else {
				if (host.getHost_no().equals(
						ServiceUtil.getServiceContext().getLocalHostNo())) {
					its.remove();
					serverHost = host;
				} else {
					continue;
				}
			}
			break;
		}
		// The page cannot render without a server host, so a missing one aborts the request with
		// an exception instead of a JSON error.
		if (serverHost == null)
			throw new RuntimeException("服务器丢失！");
		request.setAttribute("serverHost", serverHost);
		// From here on, hostList holds only the non-server hosts.
		if ((hostList != null) && !hostList.isEmpty()) {
			request.setAttribute("hostList", hostList);
		}
		String hostNo = request.getParameter("hostNo");
		CarparkHost host = serverHost;
		// Chooses the host to display. A blank hostNo picks the host named in the local config,
		// looked up through hostsMap so it may be the server. A hostNo other than the server's is
		// searched for in hostList, and an unknown number leaves the server selected. For example,
		// hostNo "C12" with a C12 row selects that row.
		if ((hostNo == null) || ((hostNo = hostNo.trim()).length() <= 0)) {
			CarparkHost localHost = (CarparkHost) hostsMap
					.get(ServiceUtil.getServiceContext().getCarparkLocalConfig()
							.getHost_no());
			if (localHost != null)
				host = localHost;
		} else if ((!hostNo.equals(serverHost.getHost_no()))
				&& (hostList != null) && (!hostList.isEmpty()))
			for (CarparkHost h : hostList)
				if (hostNo.equals(h.getHost_no())) {
					host = h;
				}
		request.setAttribute("host", host);
		// Only the id, number, name and the two managing-host columns are loaded, ordered by
		// channel name, because the lists below need nothing else.
		List<CarparkChannel> channels = commonDaoService.selectList(
				new SearchParam()
						.setQueryFields(new String[] { "id", "channel_no",
								"channel_name", "managed_host_no",
								"slave_managed_host_no" })
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("channel_name"), CarparkChannel.class,
				null);
		List<Map<String, Object>> hostMangedChannelList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> unManageChannelList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> slaveHostMangedChannelList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> slaveUnManageChannelList = new ArrayList<Map<String, Object>>();
		// Collects the channel numbers that appear in any of the four lists, so that area rows are
		// fetched only for displayed channels.
		Set<String> needQueyChannelNos = new HashSet<String>();
		int cCount = 0;
		if ((channels != null) && !channels.isEmpty()) {
			for (CarparkChannel channel : channels) {
				Map<String, Object> dmap = new HashMap<String, Object>();
				dmap.put("channel_no", channel.getChannel_no());
				dmap.put("channel_name", channel.getChannel_name());
				dmap.put("channel_id", channel.getId());
				// Master assignment: a channel counts as unmanaged when its managed_host_no is
				// empty, names a host that no longer exists, or names a host with host_use 2. It
				// is listed as managed only when the selected host owns it.
				if ((channel.getManaged_host_no() == null)
						|| (channel.getManaged_host_no().length() == 0)) {
					unManageChannelList.add(dmap);
					needQueyChannelNos.add(channel.getChannel_no());
				} else {
					CarparkHost mhost = (CarparkHost) hostsMap.get(channel
							.getManaged_host_no());
					if ((mhost == null)
							|| (mhost.getHost_use().intValue() == 2)) {
						unManageChannelList.add(dmap);
						needQueyChannelNos.add(channel.getChannel_no());
					} else if (host.getHost_no().equals(mhost.getHost_no())) {
						hostMangedChannelList.add(dmap);
						needQueyChannelNos.add(channel.getChannel_no());
					}
				}
				dmap = new HashMap<String, Object>();
				dmap.put("channel_no", channel.getChannel_no());
				dmap.put("channel_name", channel.getChannel_name());
				dmap.put("channel_id", channel.getId());
				// The slave assignment follows the same rules as the master assignment, using
				// slave_managed_host_no.
				if ((channel.getSlave_managed_host_no() == null)
						|| (channel.getSlave_managed_host_no().length() == 0)) {
					slaveUnManageChannelList.add(dmap);
					needQueyChannelNos.add(channel.getChannel_no());
				} else {
					CarparkHost mhost = (CarparkHost) hostsMap.get(channel
							.getSlave_managed_host_no());
					if ((mhost == null)
							|| (mhost.getHost_use().intValue() == 2)) {
						slaveUnManageChannelList.add(dmap);
						needQueyChannelNos.add(channel.getChannel_no());
					} else if (host.getHost_no().equals(mhost.getHost_no())) {
						slaveHostMangedChannelList.add(dmap);
						needQueyChannelNos.add(channel.getChannel_no());
					}
				}
				// cCount counts channels with neither a master nor a slave host. This differs from
				// the unmanaged list size, which also counts channels whose master host is missing
				// or is a server.
				if (((channel.getManaged_host_no() == null) || (channel
						.getManaged_host_no().length() == 0))
						&& ((channel.getSlave_managed_host_no() == null) || (channel
								.getSlave_managed_host_no().length() == 0))) {
					cCount++;
				}
			}
		}
		Map<String, List<CarparkChannelArea>> channelAreaMap = null;
		Map<String, CarparkArea> areaMap = null;
		if (!needQueyChannelNos.isEmpty()) {
			SearchParam p1 = new SearchParam().addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id)
					.setQueryFields(
							new String[] { "channel_no", "area_no",
									"channel_direction" })
					.setOrerbySql("channel_no,area_no,channel_direction");
			// A single number uses an equality condition and several use an IN list. The set is
			// never empty here because of the guard above.
			if (needQueyChannelNos.size() == 1)
				p1.addEQ("channel_no",
						ServiceUtil.getFirstElement(needQueyChannelNos));
			else
				p1.addINList("channel_no", needQueyChannelNos);
			List<CarparkChannelArea> channelAreaList = commonDaoService
					.selectList(p1, CarparkChannelArea.class, null);
			if ((channelAreaList != null) && !channelAreaList.isEmpty()) {
				channelAreaMap = new HashMap<String, List<CarparkChannelArea>>();
				Set<String> areaNos = new HashSet<String>();
				// Groups the channel-area rows per channel number, keeping the query's
				// area/direction order, and gathers the distinct area numbers for the next lookup.
				for (CarparkChannelArea ca : channelAreaList) {
					List<CarparkChannelArea> l = (List<CarparkChannelArea>) channelAreaMap
							.get(ca.getChannel_no());
					if (l == null) {
						l = new LinkedList<CarparkChannelArea>();
						channelAreaMap.put(ca.getChannel_no(), l);
					}
					l.add(ca);
					areaNos.add(ca.getArea_no());
				}
				// Area names are fetched in one query for all collected area numbers and then
				// indexed by area_no.
				if ((areaNos != null) && (!areaNos.isEmpty())) {
					p1 = new SearchParam()
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.setQueryFields(
									new String[] { "area_no", "area_level",
											"area_name" });
					if (areaNos.size() == 1)
						p1.addEQ("area_no", ServiceUtil.getFirstElement(areaNos));
					else
						p1.addINList("area_no", areaNos);
					List<CarparkArea> areaList = commonDaoService.selectList(p1,
							CarparkArea.class, null);
					if ((areaList != null) && !areaList.isEmpty())
						areaMap = ServiceUtil.toMap(areaList, "area_no");
				}
			}
		}
		// Adds an "areaDes" text to each channel entry in all four lists. For example, a channel
		// with areas A (direction 0) and B (direction 1) gets "A [入口]、B [出口]". An area missing
		// from areaMap leaves only " [入口]" or " [出口]" for that entry. Nothing is added unless both
		// maps were filled.
		for (Object obj : new Object[] { hostMangedChannelList,
				unManageChannelList, slaveHostMangedChannelList,
				slaveUnManageChannelList }) {
			List<Map<String, Object>> sl = (List<Map<String, Object>>) obj;
			if ((sl != null) && (!sl.isEmpty()) && (channelAreaMap != null)
					&& (areaMap != null))
				for (Map<String, Object> d : sl) {
					String channel_no = (String) d.get("channel_no");
					if (channel_no == null)
						continue;
					List<CarparkChannelArea> als = (List<CarparkChannelArea>) channelAreaMap
							.get(channel_no);
					if ((als != null) && (!als.isEmpty())) {
						StringBuilder sbr = new StringBuilder();
						for (CarparkChannelArea a : als) {
							if (sbr.length() > 0) {
								sbr.append('、');
							}
							CarparkArea ar = (CarparkArea) areaMap.get(a
									.getArea_no());
							if (ar != null)
								sbr.append(ar.getArea_name());
							// Direction 0 is shown as 入口 (entrance). Any other value is shown as
							// 出口 (exit).
							sbr.append(' ')
									.append('[')
									.append(a.getChannel_direction().intValue() == 0 ? "入口"
											: "出口").append(']');
						}
						d.put("areaDes", sbr.toString());
					}
				}
		}
		// Each list attribute is set only when the list is non-empty, so the view must treat a
		// missing attribute as an empty list.
		if (!hostMangedChannelList.isEmpty()) {
			request.setAttribute("hostMangedChannelList", hostMangedChannelList);
		}
		if (!unManageChannelList.isEmpty()) {
			request.setAttribute("unManageChannelList", unManageChannelList);
		}
		if (!slaveHostMangedChannelList.isEmpty()) {
			request.setAttribute("slaveHostMangedChannelList",
					slaveHostMangedChannelList);
		}
		if (!slaveUnManageChannelList.isEmpty()) {
			request.setAttribute("slaveUnManageChannelList",
					slaveUnManageChannelList);
		}
		// Deploy type 1 marks a cloud-deployed car park. The flag reaches the view as the string
		// "1" or "0".
		boolean cloudDeploycarpark = false;
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
				.getCarpark_deploy_type().intValue() == 1) {
			cloudDeploycarpark = true;
		}
		request.setAttribute("cloudDeploycarpark", cloudDeploycarpark ? "1"
				: "0");
		// In cloud deployments the badge counts channels with no master and no slave host
		// (cCount). Otherwise it counts the master-unmanaged list. For example, 3 channels with
		// empty master columns, one of which has a slave host, give 2 in cloud mode and 3
		// otherwise.
		if (cloudDeploycarpark) {
			if (cCount > 0)
				request.setAttribute("unManageChannelSize", Integer.valueOf(cCount));
		} else if (!unManageChannelList.isEmpty())
			request.setAttribute("unManageChannelSize",
					Integer.valueOf(unManageChannelList.size()));
		// For the server host, a non-cloud deployment checks whether the stored server IP is one
		// of this machine's IPv4 addresses and flags invalidServerIpv4 if not, while a cloud
		// deployment reports the connection state instead. Other hosts report their online state.
		if (host.getHost_no().equals(serverHost.getHost_no())) {
			if (!cloudDeploycarpark) {
				Set<String> serverIpv4set = ServiceUtil.getServiceContext()
						.getLocalIpv4(false);
				// A null address set is replaced by an empty one, so the contains check flags the
				// server IP as invalid instead of failing.
				if (serverIpv4set == null) {
					serverIpv4set = new HashSet<String>();
				}
				if (!serverIpv4set.contains(serverHost.getHost_ip())) {
					request.setAttribute("invalidServerIpv4", Boolean.TRUE);
				}
				request.setAttribute("serverIpv4set", serverIpv4set);
			} else {
				request.setAttribute("hostOnline", Boolean
						.valueOf(ServiceUtil.getServiceContext().isConected(
								host.getHost_no())));
			}
		} else {
			request.setAttribute("hostOnline", Boolean
					.valueOf(ServiceUtil.getServiceContext().isHostOnline(
							host.getHost_no())));
		}
		// Outside cloud deployments, the selected host's IP is checked against equipment IPs and
		// then against other hosts' IPs, and an unused IP is suggested.
		if (!cloudDeploycarpark) {
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			Map<String, String> eqIpSet = basicSettingService
					.getAllEquipmentIpSetMap(carpark_id, project_id,
							commonDaoService);
			if (eqIpSet.containsKey(host.getHost_ip())) {
				String equipment_no = (String) eqIpSet.get(host.getHost_ip());
				// The message becomes "与设备[name]IP冲突" when the equipment name is found, and
				// "与设备IP冲突" otherwise.
				String eqName = "与设备";
				if ((equipment_no != null) && (equipment_no.length() > 0)) {
					CarparkEquipment eq = (CarparkEquipment) commonDaoService
							.selectOne(
									new SearchParam()
											.setQueryFields(
													new String[] { "equipment_name" })
											.addEQ("carpark_id", carpark_id)
											.addEQ("project_id", project_id)
											.addEQ("equipment_no", equipment_no),
									CarparkEquipment.class);
					if (eq != null) {
						eqName += "[" + eq.getEquipment_name() + "]";
					}
				}
				request.setAttribute("ipcrash", eqName + "IP冲突");
			}
			// Collects the IPs of every host except the selected one, mapped to host names,
			// skipping empty IPs. The server host is included because hostsMap still contains it.
			Map<String, String> hostIpSet = new HashMap<String, String>();
			for (CarparkHost ho : hostsMap.values()) {
				if ((ho.getHost_ip() != null)
						&& (ho.getHost_ip().length() > 0)
						&& (!ho.getHost_no().equals(host.getHost_no())))
					hostIpSet.put(ho.getHost_ip(), ho.getHost_name());
			}
			// A host conflict overwrites the "ipcrash" attribute, so when both conflicts exist
			// only the host conflict is shown.
			if (hostIpSet.containsKey(host.getHost_ip())) {
				request.setAttribute("ipcrash",
						"与主机[" + (String) hostIpSet.get(host.getHost_ip())
								+ "]IP冲突");
			}
			// The suggestion pool holds every equipment IP, every other host's IP and the selected
			// host's own IP, all passed to getAvailableIp as taken addresses.
			Set<String> allIpSet = new HashSet<String>();
			for (String s : eqIpSet.keySet())
				allIpSet.add(s);
			for (String s : hostIpSet.keySet())
				allIpSet.add(s);
			allIpSet.add(host.getHost_ip());
			String availableIp = basicSettingService.getAvailableIp(allIpSet,
					host.getHost_ip());
			if ((availableIp != null) && (availableIp.length() > 0))
				request.setAttribute("availableIp", availableIp);
		} else {
			// In a cloud deployment, a booth-client machine shows its own LAN addresses and HTTP
			// port when its own host is selected. For another client host, it shows the LAN
			// address and HTTP port that host connected from, or "unConnected".
			if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
					.getHost_use().intValue() == 1) {
				if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.getHost_no().equals(host.getHost_no())) {
					// The hostOnline attribute set earlier is dropped for the machine's own host,
					// because the page shows local addresses in its place.
					request.removeAttribute("hostOnline");
					request.setAttribute("localHostIps", ServiceUtil
							.getServiceContext().getLocalIpv4(true));
					request.setAttribute(
							"localHostHttpPort",
							String.valueOf(ServiceUtil.getServiceContext()
									.getHttpServiceServer().getPort()));
				} else if (host.getHost_use().intValue() == 1) {
					HostSate hostState = ServiceUtil.getServiceContext()
							.getOtherHostSateManager()
							.getConnectedLanHostSate(host.getHost_no());
					if (hostState != null) {
						request.setAttribute("lanConnectedIp",
								hostState.getLanSocketAddress().getAddress()
										.getHostAddress());
						request.setAttribute("lanConnectedHttpPort",
								String.valueOf(hostState.getHttpPort()));
					} else {
						request.setAttribute("lanConnectedIp", "unConnected");
					}
				}
			}
		}
		// Renders the carparkHost view inside the main layout with the 岗亭/主机设置 title, using all
		// attributes set above.
		WebUtil.showMainContentWithHead("岗亭/主机设置", "carparkHost", request,
				response);
	}

	@WritePermission
	@Permission("系统设置-基础设置-岗亭/主机设置-新增岗亭/主机")
	@Path("/addCarparkHost.action")
	public void addCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Creates a booth-client host (host_use is fixed to 1) and optionally assigns channels to
		// it as master. It replies with status 0 and the new host_no, 1 with a validation message,
		// or 2 when nothing was inserted.
		String host_name = request.getParameter("host_name");
		String net_mode_str = request.getParameter("net_mode");
		String host_type_str = request.getParameter("host_type");
		String manage_channelNos = request.getParameter("manage_channelNos");
		String host_use_str = request.getParameter("host_use");
		if ((host_name == null) || ((host_name = host_name.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请输入岗亭名称", response);
			return;
		}
		// The name limit is 45 UTF-8 bytes. For example, 15 Chinese characters take 3 bytes each
		// and fit exactly, while 16 do not.
		if (host_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "岗亭名称太长!", response);
			return;
		}
		if ((net_mode_str == null)
				|| ((net_mode_str = net_mode_str.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请选择网络模式", response);
			return;
		}
		if ((host_use_str == null)
				|| ((host_use_str = host_use_str.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请选择主机部署类型", response);
			return;
		}
		// Only the value "1" is accepted, so this handler cannot create server hosts (host_use 2
		// or 3).
		if ((!String.valueOf(1).equals(host_use_str))) {
			WebUtil.printFinshJson(1, "错误的主机部署类型", response);
			return;
		}
		// Network mode 1 is the LAN mode (局域网模式), which needs a real IP and port. Mode 2 is the
		// direct-to-cloud mode (外网直连云端模式).
		int net_mode = 2;
		try {
			net_mode = Integer.parseInt(net_mode_str);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "错误的网络模式", response);
			return;
		}
		if ((net_mode != 2) && (net_mode != 1)) {
			WebUtil.printFinshJson(1, "错误的网络模式", response);
			return;
		}
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		String host_ip = null;
		int host_port;
		if (net_mode == 1) {
			host_ip = request.getParameter("host_ip");
			String host_port_str = request.getParameter("host_port");
			if ((host_ip == null) || ((host_ip = host_ip.trim()).length() == 0)) {
				WebUtil.printFinshJson(1, "请输入管理主机IP地址", response);
				return;
			}
			if ((host_port_str == null)
					|| ((host_port_str = host_port_str.trim()).length() == 0)) {
				WebUtil.printFinshJson(1, "请输入管理主机端口号", response);
				return;
			}
			if ((host_type_str == null)
					|| ((host_type_str = host_type_str.trim()).length() == 0))
				host_type_str = String.valueOf(1);
			try {
				host_port = Integer.parseInt(host_port_str);
				// Both bounds are exclusive, so ports 2 to 65534 pass. Parse failures and
				// out-of-range values share the same error reply through the catch.
				if ((host_port <= 1) || (host_port >= 65535)) {
					throw new Exception();
				}
			} catch (Exception ex) {
				WebUtil.printFinshJson(1, "请输入正确的端口号,端口号应该在(1,65535)之间",
						response);
				return;
			}
			if (host_name.getBytes("UTF-8").length > 45) {
				WebUtil.printFinshJson(1, "岗亭名称太长!", response);
				return;
			}
			// Name and IP uniqueness against existing hosts is checked only in LAN mode. Equipment
			// IP clashes are checked next, in the same mode.
			List<CarparkHost> hostList = commonDaoService.selectList(
					new SearchParam().addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.setOrerbySql("host_no"), CarparkHost.class, null);
			if ((hostList != null) && !hostList.isEmpty()) {
				for (CarparkHost h1 : hostList) {
					if (host_name.equals(h1.getHost_name())) {
						WebUtil.printFinshJson(1, "主机名[" + host_name
								+ "] 已经存在,请重新命名!", response);
						return;
					}
					if (host_ip.equals(h1.getHost_ip())) {
						WebUtil.printFinshJson(1,
								"IP与主机[" + h1.getHost_name() + "] 冲突！请重新分配!",
								response);
						return;
					}
				}
			}
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			Map<String, String> eqIpSet = basicSettingService
					.getAllEquipmentIpSetMap(carpark_id, project_id,
							commonDaoService);
			if (eqIpSet.containsKey(host_ip)) {
				String equipment_no = (String) eqIpSet.get(host_ip);
				String eqName = "主机IP与设备";
				if ((equipment_no != null) && (equipment_no.length() > 0)) {
					CarparkEquipment eq = (CarparkEquipment) commonDaoService
							.selectOne(
									new SearchParam()
											.setQueryFields(
													new String[] { "equipment_name" })
											.addEQ("carpark_id", carpark_id)
											.addEQ("project_id", project_id)
											.addEQ("equipment_no", equipment_no),
									CarparkEquipment.class);
					if (eq != null) {
						eqName += "[" + eq.getEquipment_name() + "]";
					}
				}
				WebUtil.printFinshJson(1, eqName + "冲突！请重新分配!", response);
				return;
			}
		} else {
			// 非局域网模式：生成随机占位IP，端口固定80
			host_port = 80;
			// A blank host_type defaults to 1, the same as in the LAN branch.
			if ((host_type_str == null)
					|| ((host_type_str = host_type_str.trim()).length() == 0))
				host_type_str = String.valueOf(1);
			Random r = new Random();
			StringBuilder sb = new StringBuilder(32);
			sb.append(getRand(20, 180, r)).append('.')
					.append(getRand(1, 250, r)).append('.')
					.append(getRand(1, 250, r)).append('.')
					.append(getRand(1, 250, r));
			host_ip = sb.toString();
		}
		Date now = WebUtil.getNow();
		CarparkHost host = new CarparkHost();
		host.setCarpark_id(carpark_id);
		host.setCreated_time(now);
		host.setDisable(Integer.valueOf(0));
		host.setHost_ip(host_ip);
		host.setHost_name(host_name);
		host.setHost_port(Integer.valueOf(host_port));
		// host_type and net_mode are parsed here without a catch. A non-numeric host_type makes
		// the request throw before the session is opened, while net_mode was already validated.
		host.setHost_type(Integer.parseInt(host_type_str));
		host.setHost_use(Integer.valueOf(1));
		host.setLast_updated_time(now);
		host.setNet_mode(Integer.parseInt(net_mode_str));
		host.setProject_id(project_id);
		int insertCount = 0;
		// The host row, the channel reassignment, the permission row and the log entry all share
		// this session, so they are committed or rolled back together.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			// The host number is derived from the shared sequence value, for example id 1057 gives
			// host_no "C1057". Because id and number must agree, both are set before the insert.
			host.setId(commonDaoService.getSequece("ck_common_seq"));
			host.setHost_no("C" + host.getId());
			insertCount = commonDaoService.insert(session, host);
			// manage_channelNos is a comma-separated list of channel numbers. Each non-blank entry
			// gets its master host set to the new host, replacing any previous owner. Unknown
			// numbers update no rows.
			if ((manage_channelNos != null)
					&& ((manage_channelNos = manage_channelNos.trim()).length() > 0)) {
				String[] nos = manage_channelNos.split(",");
				if ((nos != null) && (nos.length > 0)) {
					for (String s : nos) {
						s = s.trim();
						if (s.length() > 0) {
							CommonParam updateP = new CommonParam(
									commonDaoService
											.getTableName(CarparkChannel.class));
							updateP.addEQ("channel_no", s)
									.addEQ("carpark_id", carpark_id)
									.addEQ("project_id", project_id);
							updateP.addUpdate("managed_host_no",
									host.getHost_no());
							commonDaoService.update(session, updateP);
						}
					}
				}
			}
			// Grants role "2" a permission named "long_host_client_" plus the host number.
			// delCarparkHost deletes the same permission name.
			CarparkRolePermission p = new CarparkRolePermission();
			p.setCarpark_id(carpark_id);
			p.setId(commonDaoService.getSequece("ck_common_seq"));
			p.setLast_updated_time(now);
			p.setPermission_no("long_host_client_" + host.getHost_no());
			p.setProject_id(project_id);
			p.setRole_no("2");
			commonDaoService.insert(session, p);
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("新增岗亭通道管理主机:").append(host.getHost_name()).append("[")
					.append(host.getHost_ip()).append(']');
			WebUtil.insertCarparkOperationLog(session, request,
					Constants.LOG_OP_CAT_5, Constants.LOG_OP_TYPE_CAT_5_2,
					op_des.toString());
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		// insertCount is read after the session has closed. The reply is 0 with the host number
		// only when the host insert reported rows.
		if (insertCount > 0)
			WebUtil.printFinshJson(0, host.getHost_no(), response);
		else
			WebUtil.printFinshJson(2, "数据保存失败!", response);
	}

	/**
	 * Picks a random integer from begin upward, after clamping negative bounds to 0. For begin 20
	 * and end 180, len is 161, so the result is 20 plus a remainder in 0..160, giving 20..180.
	 * Equal bounds return begin directly.
	 */
	private int getRand(int begin, int end, Random r) {
		if (begin < 0) {
			begin = 0;
		}
		if (end < 0)
			end = 0;
		int len;
		if (end > begin)
			len = end - begin + 1;
		else {
			// When end is below begin, the span length is still begin - end + 1, and the result is
			// counted up from begin.
			if (end < begin)
				len = begin - end + 1;
			else {
				return begin;
			}
		}
		if (len <= 1) {
			return begin;
		}
		int h1 = Math.abs(r.nextInt());
		return begin + h1 % len;
	}

	@WritePermission
	@Permission("系统设置-基础设置-岗亭/主机设置-修改岗亭/主机")
	@Path("/updateCarparkHost.action")
	public void updateCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Updates one host's name, IP, port, type and use, and reassigns master channels. For the
		// local server, it may also rewrite the local config, build a signed redirect URL and
		// notify LAN booth hosts. The reply is status 0 with "操作成功" or the redirect URL.
		String hostNo = request.getParameter("hostNo");
		if ((hostNo == null) || ((hostNo = hostNo.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "缺少主机编号", response);
			return;
		}
		String host_name = request.getParameter("host_name");
		String host_type_str = request.getParameter("host_type");
		String host_ip = request.getParameter("host_ip");
		String host_port_str = request.getParameter("host_port");
		String manage_channelNos = request.getParameter("manage_channelNos");
		String unmanage_channelNos = request.getParameter("unmanage_channelNos");
		String host_use_str = request.getParameter("host_use");
		if ((host_name == null)
				|| ((host_name = host_name.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请输入岗亭名称", response);
			return;
		}
		if (host_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "岗亭名称太长!", response);
			return;
		}
		if ((host_use_str == null)
				|| ((host_use_str = host_use_str.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请选择主机类型", response);
			return;
		}
		if ((host_ip == null) || ((host_ip = host_ip.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请输入管理主机IP地址", response);
			return;
		}
		if ((host_port_str == null)
				|| ((host_port_str = host_port_str.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请输入管理主机端口号", response);
			return;
		}
		if ((host_type_str == null)
				|| ((host_type_str = host_type_str.trim()).length() == 0)) {
			host_type_str = String.valueOf(1);
		}
		int host_port;
		try {
			host_port = Integer.parseInt(host_port_str);
			if ((host_port <= 1) || (host_port >= 65535)) {
				throw new Exception();
			}
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请输入正确的端口号,端口号应该在(1,65535)之间",
					response);
			return;
		}
		// host_use is parsed without a catch, so a non-numeric value makes the request throw
		// instead of returning a JSON error.
		int host_use = Integer.parseInt(host_use_str);
		// The local server's own host may only be set to host_use 2 or 3. Any other host may only
		// be set to 1.
		boolean isLocalServer = hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo());
		if (isLocalServer) {
			if( (host_use!=2) && (host_use!=3)){
				WebUtil.printFinshJson(1, "错误的主机类型", response);
				return;
			}
		} else {
			if (host_use != 1) {
				WebUtil.printFinshJson(1, "错误的主机类型", response);
				return;
			}
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// The full host list is kept for the duplicate checks and, after the response, for
		// notifying the LAN booth hosts.
		List<CarparkHost> hostList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("host_no"), CarparkHost.class, null);
		CarparkHost oldHost = null;
		if ((hostList != null) && !hostList.isEmpty()) {
			for (CarparkHost h1 : hostList) {
				if (h1.getHost_no().equals(hostNo)) {
					oldHost = h1;
					break;
				}
			}
		}
		if (oldHost == null) {
			WebUtil.printFinshJson(1, "缺少主机，可能已被删除!", response);
			return;
		}
		// The network mode is taken from the stored host, not from the request, so the net_mode
		// comparisons below always see the same value.
		int net_mode = oldHost.getNet_mode().intValue();
		// Name uniqueness is checked only when the name changes, and the host being edited is
		// skipped.
		if (!oldHost.getHost_name().equals(host_name) && (hostList != null) && (!hostList.isEmpty()) ) {
			for (CarparkHost h1 : hostList) {
				if (!h1.getHost_no().equals(hostNo) 
						&& host_name.equals(h1.getHost_name())) {
					WebUtil.printFinshJson(1, "主机名[" + host_name
							+ "] 已经存在,请重新命名!", response);
					return;
				}
			}
		} 
		// IP clashes with other hosts and with equipment are checked only when the IP changes. An
		// unchanged IP is accepted even if it clashes.
		if (!oldHost.getHost_ip().equals(host_ip) && (hostList != null) && (!hostList.isEmpty())) {
			for (CarparkHost h1 : hostList) {
				if (!h1.getHost_no().equals(hostNo)
						&& host_ip.equals(h1.getHost_ip())) {
					WebUtil.printFinshJson(1, "IP与主机[" + h1.getHost_name()
							+ "] 冲突！请重新分配!", response);
					return;
				}
			}
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			Map<String, String> eqIpSet = basicSettingService
					.getAllEquipmentIpSetMap(carpark_id, project_id,
							commonDaoService);
			if (eqIpSet.containsKey(host_ip)) {
				String equipment_no = (String) eqIpSet.get(host_ip);
				String eqName = "主机IP与设备";
				if ((equipment_no != null) && (equipment_no.length() > 0)) {
					CarparkEquipment eq = (CarparkEquipment) commonDaoService
							.selectOne(
									new SearchParam()
											.setQueryFields(
													new String[] { "equipment_name" })
											.addEQ("carpark_id", carpark_id)
											.addEQ("project_id", project_id)
											.addEQ("equipment_no", equipment_no),
									CarparkEquipment.class);
					if (eq != null) {
						eqName += "[" + eq.getEquipment_name() + "]";
					}
				}
				WebUtil.printFinshJson(1, eqName + "冲突！请重新分配!", response);
				return;
			}
		}
		boolean needAdviceOtherHost = false;
		String restartServerUrl = null;
		CarparkLocalConfig localConfig;
		if (isLocalServer) {
			if (oldHost.getHost_port().intValue() != host_port) {
				restartServerUrl =("http://") + (host_ip);
				if (host_port != 80) {
					restartServerUrl += (":") + (host_port);
				}
				restartServerUrl += "/manage/showCarparkHost.action";
				// 端口变更后跳转新地址时使用的登录凭证，5分钟内有效
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("loginUserCode",
						WebUtil.getLoginManageUser(request).getUser_code());
				Calendar cl = Calendar.getInstance();
				// Field 12 is Calendar.MINUTE, so the token expires five minutes from now, stored
				// as epoch milliseconds under "timeount".
				cl.add(12, 5);
				dataMap.put("timeount", String.valueOf(cl.getTimeInMillis()));
				// The sign is the MD5 of "userCode,expiry,lanSignKey", using the car park's LAN
				// sign key, so the receiving page can check that the two fields belong together.
				String sign = CryptoUtil
						.MD5Encode((String) dataMap.get("loginUserCode") + ","
								+ (String) dataMap.get("timeount") + ","
								+ ServiceUtil.getServiceContext().getCarpark()
										.getLan_sign_key());
				dataMap.put("sign", sign);
				// The three-field map is turned into JSON, encrypted with the key named
				// KEY_NAME_COMMOM and appended as the vtocken1 query parameter.
				String value = GsonBuilder.create().toJson(dataMap);
				Key key = ServiceUtil.getServiceContext()
						.getKeyManager().getKey("KEY_NAME_COMMOM");
				restartServerUrl = restartServerUrl + "?vtocken1="
						+ CryptoUtil.encrypt(value, "UTF-8", key, key
								.getAlgorithm());

				needAdviceOtherHost = true;
			}
			// Either a port or an IP change on the local server marks the address as changed. That
			// triggers the local config update, the in-memory host refresh and the notification of
			// booth hosts.
			if (!oldHost.getHost_ip().equals(host_ip)) {
				needAdviceOtherHost = true;
			}
		}
		// localConfig stays null unless a field differs. When used, it carries only the changed
		// fields and is later given the current local config id.
		localConfig = null;
		if (isLocalServer) {
			if (host_use != oldHost.getHost_use().intValue()) {
				if (localConfig == null) {
					localConfig = new CarparkLocalConfig();
				}
				localConfig.setHost_use(host_use);
			}
			if (net_mode != oldHost.getNet_mode().intValue()) {
				if (localConfig == null) {
					localConfig = new CarparkLocalConfig();
				}
				localConfig.setNet_mode(net_mode);
			}
			if (needAdviceOtherHost) {
				String newHostPort = host_ip + (":") + host_port;
				if (localConfig == null) {
					localConfig = new CarparkLocalConfig();
				}
				localConfig.setServer_host_port(newHostPort);
			}
		}
		// op_des collects a readable change summary, for example "修改岗亭主机(Old)名称变更为:New;ip由X变更为:Y".
		// insertLog turns true on the first change, so an edit that changes nothing writes no log
		// entry.
		boolean insertLog = false;
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("修改");
		if(host_use==1){
			op_des.append("岗亭主机");
		}else{
			op_des.append("停车场服务器主机");
		}
		if (!host_name.equals(oldHost.getHost_name())) {
			if (!insertLog)
				insertLog = true;
			op_des.append("(").append(oldHost.getHost_name()).append(")名称变更为:").append(host_name);
		} else {
			op_des.append("(").append(oldHost.getHost_name()).append("");
		}
		if (!host_ip.equals(oldHost.getHost_ip())) {
			if (!insertLog)
				insertLog = true;
			op_des.append(";ip由").append(oldHost.getHost_ip()).append("变更为:").append(host_ip);
		}
		// A null stored port always counts as a change and is printed as "null".
		if ((oldHost.getHost_port() == null)
				|| (host_port != oldHost.getHost_port().intValue())) {
			if (!insertLog)
				insertLog = true;
			op_des.append(";端口由").append(oldHost.getHost_port()).append("变更为:").append(host_port);
		}
		int host_type = Integer.parseInt(host_type_str);
		if ((host_type != oldHost.getHost_type().intValue())) {
			if (!insertLog)
				insertLog = true;
			op_des.append(";更改了主机类型为:").append(host_type);
		}
		if ((host_use != oldHost.getHost_use().intValue())) {
			if (!insertLog)
				insertLog = true;
			op_des.append(";更改部署类型为:");
			if(host_use==3){
				op_des.append("岗亭客户端+服务器");
			}else if(host_use==2){
				op_des.append("停车场服务器");
			}else{
				op_des.append("岗亭客户端");
			}
			
		}
		if ((net_mode != oldHost.getNet_mode().intValue())) {
			if (!insertLog)
				insertLog = true;
			op_des.append(";更改网络模式为:");
			if(net_mode==1){
				op_des.append("局域网模式");
			}else{
				op_des.append("外网直连云端模式");
			}
		}
		// oldHostUse is saved before the entity is changed, because oldHost is edited in place as
		// updateHost and the channel step compares the previous use.
		Date now = WebUtil.getNow();
		int oldHostUse = oldHost.getHost_use();
		CarparkHost updateHost = oldHost;
		updateHost.setHost_ip(host_ip);
		updateHost.setHost_name(host_name);
		updateHost.setHost_port(Integer.valueOf(host_port));
		updateHost.setHost_type(Integer.parseInt(host_type_str));
		updateHost.setHost_use(host_use);
		updateHost.setLast_updated_time(now);
		updateHost.setNet_mode(net_mode);
		SqlSession session = commonDaoService.openSqlSession();
		try {
			// The host row and the optional local-config row are written in the same session as
			// the channel changes and the log entry.
			commonDaoService.updateIfChangedByPrimeryKey(session, updateHost,
					new String[] { "last_updated_time" });
			if (localConfig != null) {
				localConfig.setId(ServiceUtil.getServiceContext()
						.getCarparkLocalConfig().getId());
				commonDaoService.updateByPrimeryKey(session, localConfig);
				if (!insertLog)
					insertLog = true;
			}
			// Channels are re-read inside the session to find which ones this host currently owns
			// as master.
			List<CarparkChannel> channelIst = commonDaoService.selectList(
					session,
					new SearchParam().setQueryFields(
							new String[] { "id", "channel_no",
									"managed_host_no" }).addEQ(
							"carpark_id", carpark_id).addEQ("project_id", project_id),
					CarparkChannel.class, null);
			if ((channelIst != null) && !channelIst.isEmpty()) {
				// For any use other than 2, a channel is released only when the host owns it and
				// it is listed in unmanage_channelNos. It is claimed only when the host does not
				// own it and it is listed in manage_channelNos. A channel in both lists is handled
				// by whichever rule fits its current owner.
				if (host_use != 2) {
					List<Long> addids = new LinkedList<Long>();
					List<Long> delids = new LinkedList<Long>();
					Set<String> selectNos = new HashSet<String>();
					Set<String> unSelectNos = new HashSet<String>();
					if ((manage_channelNos != null)
							&& ((manage_channelNos = manage_channelNos.trim())
									.length() > 0)) {
						String[] nos = manage_channelNos.split(",");
						if ((nos != null) && (nos.length > 0)) {
							for (String s : nos) {
								s = s.trim();
								if (s.length() > 0)
									selectNos.add(s);
							}
						}
					}
					if ((unmanage_channelNos != null)
							&& ((unmanage_channelNos = unmanage_channelNos
									.trim()).length() > 0)) {
						String[] nos = unmanage_channelNos.split(",");
						if ((nos != null) && (nos.length > 0)) {
							for (String s : nos) {
								s = s.trim();
								if (s.length() > 0)
									unSelectNos.add(s);
							}
						}
					}
					for (CarparkChannel c : channelIst) {
						if ((c.getManaged_host_no() != null)
								&& (c.getManaged_host_no().equals(hostNo))) {
							if (unSelectNos.contains(c.getChannel_no()))
								delids.add(c.getId());
						} else if (selectNos.contains(c.getChannel_no())) {
							addids.add(c.getId());
						}
					}
					// Claimed channels are set to this host in one update, using an equality
					// condition for one id and an IN list for several.
					if ((addids != null) && !addids.isEmpty()) {
						CommonParam updateP = new CommonParam(
								commonDaoService
										.getTableName(CarparkChannel.class));
						updateP.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
						if (addids.size() == 1)
							updateP.addEQ("id", addids.get(0));
						else {
							updateP.addINList("id", addids);
						}
						updateP.addUpdate("managed_host_no", hostNo);
						commonDaoService.update(session, updateP);
						if (!insertLog)
							insertLog = true;
					}
					// Released channels get an empty managed_host_no, which the list page treats
					// as unmanaged.
					if ((delids != null) && !delids.isEmpty()) {
						CommonParam updateP = new CommonParam(
								commonDaoService
										.getTableName(CarparkChannel.class));
						updateP.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
						if (delids.size() == 1)
							updateP.addEQ("id", delids.get(0));
						else {
							updateP.addINList("id", delids);
						}
						updateP.addUpdate("managed_host_no", "");
						commonDaoService.update(session, updateP);
						if (!insertLog)
							insertLog = true;
					}
				} else if (oldHostUse != host_use) {
					// Reached only when the host's use changes to 2 (server). Every channel it
					// owned as master is released. A host already at 2 has its channels left
					// untouched.
					List<Long> ids = new LinkedList<Long>();
					for (CarparkChannel c : channelIst) {
						if ((c.getManaged_host_no() != null)
								&& (c.getManaged_host_no().equals(hostNo))) {
							ids.add(c.getId());
						}
					}
					if ((ids != null) && (!ids.isEmpty())) {
						CommonParam updateP = new CommonParam(
								commonDaoService
										.getTableName(CarparkChannel.class));
						updateP.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
						if (ids.size() == 1)
							updateP.addEQ("id", ids.get(0));
						else {
							updateP.addINList("id", ids);
						}
						updateP.addUpdate("managed_host_no", "");
						commonDaoService.update(session, updateP);

						if (!insertLog)
							insertLog = true;
					}
				}
			}
			// Log type 5_1 is used for the local server and 5_3 for other hosts. The log row is
			// written only when some change was found.
			if (insertLog) {
				WebUtil.insertCarparkOperationLog(session, request,
						Constants.LOG_OP_CAT_5,
						isLocalServer ? Constants.LOG_OP_TYPE_CAT_5_1
								: Constants.LOG_OP_TYPE_CAT_5_3, op_des
								.toString());
			}
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		// The in-memory local host gets the new IP and port only after a successful commit, so a
		// rollback leaves memory unchanged.
		if (isLocalServer) {
			if (needAdviceOtherHost) {
				CarparkHost localHost = ServiceUtil.getServiceContext()
						.getLocalHost();
				if (localHost != null) {
					localHost.setHost_ip(host_ip);
					localHost.setHost_port(Integer.valueOf(host_port));
				}
			}
		}
		// Copies the committed host_use, net_mode and server address into the context's live local
		// config, changing each field only when it differs, so later requests see the new values
		// without a reload.
		if (localConfig != null) {
			if (localConfig.getHost_use() != null) {
				if (localConfig.getHost_use().intValue() != ServiceUtil
						.getServiceContext().getCarparkLocalConfig()
						.getHost_use().intValue()) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig()
							.setHost_use(localConfig.getHost_use());
				}
			}
			if (localConfig.getNet_mode() != null) {
				if (localConfig.getNet_mode().intValue() != ServiceUtil
						.getServiceContext().getCarparkLocalConfig()
						.getNet_mode().intValue()) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig()
							.setNet_mode(localConfig.getNet_mode());
				}
			}
			if ((localConfig.getServer_host_port() != null)
					&& (localConfig.getServer_host_port().length() > 0)
					&& (!localConfig.getServer_host_port().equals(
							ServiceUtil.getServiceContext()
									.getCarparkLocalConfig()
									.getServer_host_port())))
				ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.setServer_host_port(
								localConfig.getServer_host_port());
		}
		// The reply is written before the booth hosts are notified, so slow or failing
		// notifications do not delay it or change its content.
		WebUtil.printFinshJson(0, restartServerUrl == null ? "操作成功" : restartServerUrl,
				response);
		if (isLocalServer) {
			if (needAdviceOtherHost) {
				// 通知局域网内的岗亭主机服务器地址已变更
				for (CarparkHost h : hostList) {
					// Only other hosts with host_use 1 and LAN net_mode 1 are called, at their
					// stored IP and port. The port is left out of the URL when it is 80.
					if (!h.getHost_no().equals(
							ServiceUtil.getServiceContext().getLocalHostNo())
							&& (h.getHost_use().intValue() == 1)
							&& (h.getNet_mode().intValue() == 1))
						try {
							StringBuilder url = new StringBuilder(128);
							url.append("http://").append(h.getHost_ip());
							if (h.getHost_port().intValue() != 80) {
								url.append(":").append(h.getHost_port());
							}
							url.append("/updateClientSeverHost.action?optocken=");
							// The optocken value is built from the updated server host. The
							// entry's key is the text the booth host must echo back.
							KeyValueEntry<String, String> keyV = InstallInitAction
									.createOPTocken(updateHost);
							url.append(keyV.getValue());
							String result = (String) HttpUtil.doRequest(url
									.toString(), null, null, null, null, HttpUtil
									.createSimpleStringCallback(), 3000, 6000);
							// A notification counts as successful only when the reply body equals
							// the token key followed by "=SUCCESS". Anything else is only logged
							// as a warning.
							boolean success = (keyV.getKey() + "=SUCCESS")
									.equals(result);
							if (!success) {
								ServiceLog
										.getLog()
										.warn(
												"无法通知岗亭主机："
														+ h.getHost_name()
														+ '['
														+ h.getHost_ip()
														+ "] 服务器主机IP与端口号已发生更改");
							}
						} catch (Throwable ex) {
							// Throwable is caught for each host, so one unreachable host does not
							// stop the others from being notified.
							ServiceLog.getLog().warn(
									"无法通知岗亭主机：" + h.getHost_name() + '['
											+ h.getHost_ip()
											+ "] 服务器主机IP与端口号已发生更改");
						}
				}
			}
		}
	}

	@WritePermission
	@Permission("系统设置-基础设置-岗亭/主机设置-删除岗亭/主机")
	@Path("/delCarparkHost.action")
	public void delCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Deletes a non-server host: clears its master channel assignments, deletes its host row
		// and its long_host_client_ permission, and logs the deletion, all in one transaction.
		String hostNo = request.getParameter("hostNo");
		if ((hostNo == null) || ((hostNo = hostNo.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "缺少主机编号", response);
			return;
		}
		// The local server's own host number is refused outright, so the server host row is never
		// deleted here.
		if( hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			WebUtil.printFinshJson(1, "无法删除停车场服务器", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// The lookup filters by car park and host number but not by project. The writes below add
		// the project condition.
		CarparkHost host = (CarparkHost) commonDaoService
				.selectOne(
						new SearchParam().addEQ("carpark_id", carpark_id)
								.addEQ("host_no", hostNo).setOrerbySql(
										"host_no"), CarparkHost.class);
		// A host that is already gone is reported as success, so repeating a delete request is
		// harmless.
		if (host == null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		SqlSession session = commonDaoService.openSqlSession();
		try {
			// Only master assignments (managed_host_no) are cleared. The slave_managed_host_no
			// column is not changed here.
			SearchParam p = new SearchParam().setQueryFields(
					new String[] { "id" }).addEQ("managed_host_no",
					hostNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
			List<CarparkChannel> clist = commonDaoService.selectList(session,
					p, CarparkChannel.class, null);
			if ((clist != null) && !clist.isEmpty()) {
				CommonParam updateParam = new CommonParam(
						commonDaoService.getTableName(CarparkChannel.class));
				updateParam.addUpdate("managed_host_no", "");
				// Several channels add one IN value per id, and a single channel uses an equality
				// condition. The update always runs with at least one id because of the guard.
				if (clist.size() != 1) {
					for (CarparkChannel c : clist) {
						updateParam.addIN("id", c.getId());
					}
				} else {
					updateParam.addEQ("id", clist.get(0).getId());
				}
				commonDaoService.update(session, updateParam);
			}
			SearchParam delParm = new SearchParam(commonDaoService
					.getTableName(CarparkHost.class));
			delParm.addEQ("host_no", hostNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
			commonDaoService.delete(session, delParm);

			// Deletes the permission named "long_host_client_" plus the host number, matching the
			// name addCarparkHost inserted for this host.
			SearchParam delParm1 = new SearchParam(commonDaoService
					.getTableName(CarparkRolePermission.class))
					.addEQ("permission_no", "long_host_client_" + hostNo)
					.addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id);
			commonDaoService.delete(session, delParm1);
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("删除岗亭主机:").append(host.getHost_name()).append("[")
					.append(host.getHost_ip()).append(']');
			WebUtil.insertCarparkOperationLog(session, request,
					Constants.LOG_OP_CAT_5, Constants.LOG_OP_TYPE_CAT_5_4,
					op_des.toString());
			// Commit happens only after the channel update, both deletes and the log row succeed.
			// Any exception rolls all of them back and is rethrown to the caller.
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}
}

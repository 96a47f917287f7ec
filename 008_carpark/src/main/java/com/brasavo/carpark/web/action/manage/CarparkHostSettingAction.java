/*
 * Serves the host settings pages under /manage by listing, adding, editing and deleting the hosts
 * of the current carpark and project. The show handler reads hosts, channels, channel–area links,
 * areas and equipment IPs, and turns them into request attributes for the carparkHost view. The
 * add, update and delete handlers each check their request parameters first, then write the host
 * row, channel assignments, local config and role permission inside one SqlSession that commits or
 * rolls back as a whole. All handlers take carpark and project ids from the shared service
 * context. Add and delete both build the permission number as "long_host_client_" plus the host
 * number, so a host's permission row is removed with the host. Update also changes the in-memory
 * local host and local config after commit, and may then call other LAN hosts over HTTP.
 */
package com.brasavo.carpark.web.action.manage;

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
import com.brasavo.carpark.language.L;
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
	 * Finds the server host and the host being viewed, sorts channels into managed and unmanaged
	 * lists for the primary and slave roles, adds area descriptions, tips, online state and IP
	 * conflict hints, then renders the carparkHost view.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebHostSettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuWebHostSettings}", parent_name = "{menuWebBasicSettings}", order = 113)
	@Path("/showCarparkHost.action")
	public void showCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// Hosts are sorted by host_no; once the server host is taken out below, this same list
		// becomes the list of other hosts.
		List<CarparkHost> hostList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("host_no"), CarparkHost.class, null);

		// The map is built before the server host is removed, so lookups of managing hosts and the
		// IP conflict scan below still see the server host.
		Map<String, CarparkHost> hostsMap = ServiceUtil.toMap(hostList,
				"host_no");
		CarparkHost serverHost = null;

		// When the local config's host_use is 1, the server host is the first row whose host_use
		// is 2 or 3; otherwise it is the row whose number matches the local host number. Rows that
		// don't match hit continue, so the break below is reached only after a match, and only the
		// first match is taken.
		for (Iterator<CarparkHost> hostIt = hostList.iterator(); hostIt
				.hasNext();) {
			CarparkHost host = hostIt.next();

			if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
					.getHost_use().intValue() == 1) {
				if (host.getHost_use().intValue() == 2
						|| host.getHost_use().intValue() == 3) {
					// Removing through the iterator keeps the loop valid while the list shrinks.
					hostIt.remove();
					serverHost = host;
				} else {
					continue;
				}
			} else {
				if (host.getHost_no().equals(
						ServiceUtil.getServiceContext().getLocalHostNo())) {
					hostIt.remove();
					serverHost = host;
				} else {
					continue;
				}
			}

			break;
		}

		// Without a server host there is nothing to show as the default, so the page fails
		// outright.
		if (serverHost == null)
			throw new RuntimeException("Fatal error, server configuration is missing！");

		request.setAttribute("serverHost", serverHost);

		// hostList is set only when other hosts remain, so the view sees a missing attribute when
		// the server host is the only one.
		if (hostList != null && !hostList.isEmpty())
			request.setAttribute("hostList", hostList);

		// A trimmed hostNo naming a host in the list selects that host. A blank or missing hostNo
		// falls back to the host named by the local config. An unknown number, or the server's own
		// number, leaves the server host selected.
		String hostNo = request.getParameter("hostNo");
		CarparkHost host = serverHost;

		if (hostNo != null && (hostNo = hostNo.trim()).length() > 0) {
			if (!hostNo.equals(serverHost.getHost_no())) {
				if (hostList != null && !hostList.isEmpty()) {
					for (CarparkHost h : hostList) {
						if (hostNo.equals(h.getHost_no())) {
							host = h;
						}
					}
				}
			}
		} else {
			// hostsMap still holds the server host, so this default can select it as well as any
			// other host.
			CarparkHost h = hostsMap.get(ServiceUtil.getServiceContext()
					.getCarparkLocalConfig().getHost_no());
			if (h != null)
				host = h;
		}

		request.setAttribute("host", host);

		// Only the columns needed for the lists are loaded, ordered by name, so every list built
		// below comes out alphabetical.
		List<CarparkChannel> channels = commonDaoService.selectList(
				new SearchParam()
						.setQueryFields(new String[] { "id", "channel_no", "channel_name",
								"managed_host_no", "slave_managed_host_no" })
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("channel_name"), CarparkChannel.class,
				null);

		List<Map<String, Object>> hostMangedChannelList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> unManageChannelList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> slaveHostMangedChannelList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> slaveUnManageChannelList = new ArrayList<Map<String, Object>>();

		// Gathers the channel numbers that end up in any list, so the area query below fetches
		// links only for channels that will be shown.
		Set<String> needQueyChannelNos = new HashSet<String>();

		// Counts channels with neither a primary nor a slave managing host; the cloud-mode tip
		// uses this count.
		int cCount = 0;
		if (channels != null && !channels.isEmpty()) {
			for (CarparkChannel channel : channels) {
				Map<String, Object> dmap = new HashMap<String, Object>();
				dmap.put("channel_no", channel.getChannel_no());
				dmap.put("channel_name", channel.getChannel_name());
				dmap.put("channel_id", channel.getId());

				// In the primary role a channel is unmanaged when managed_host_no is empty, names
				// no known host, or names a host with host_use 2. Otherwise it is listed only if
				// the selected host manages it. For example, a channel managed by C12 while C15 is
				// viewed appears in neither list.
				if (channel.getManaged_host_no() == null
						|| channel.getManaged_host_no().length() == 0) {
					unManageChannelList.add(dmap);
					needQueyChannelNos.add(channel.getChannel_no());
				} else {
					CarparkHost mhost = hostsMap.get(channel
							.getManaged_host_no());
					if (mhost == null || mhost.getHost_use().intValue() == 2) {
						unManageChannelList.add(dmap);
						needQueyChannelNos.add(channel.getChannel_no());
					} else {
						if (host.getHost_no().equals(mhost.getHost_no())) {
							hostMangedChannelList.add(dmap);
							needQueyChannelNos.add(channel.getChannel_no());
						}
					}
				}

				// A separate row map is built so the slave lists hold their own rows and don't
				// share map objects with the primary lists.
				dmap = new HashMap<String, Object>();
				dmap.put("channel_no", channel.getChannel_no());
				dmap.put("channel_name", channel.getChannel_name());
				dmap.put("channel_id", channel.getId());
				if (channel.getSlave_managed_host_no() == null
						|| channel.getSlave_managed_host_no().length() == 0) {
					slaveUnManageChannelList.add(dmap);
					needQueyChannelNos.add(channel.getChannel_no());
				} else {
					CarparkHost mhost = hostsMap.get(channel
							.getSlave_managed_host_no());
					if (mhost == null || mhost.getHost_use().intValue() == 2) {
						slaveUnManageChannelList.add(dmap);
						needQueyChannelNos.add(channel.getChannel_no());
					} else {
						if (host.getHost_no().equals(mhost.getHost_no())) {
							slaveHostMangedChannelList.add(dmap);
							needQueyChannelNos.add(channel.getChannel_no());
						}
					}
				}

				// Only a channel with both fields empty is counted. A channel whose managing host
				// is unknown or has host_use 2 goes into the unmanaged list but is not counted
				// here.
				if ((channel.getManaged_host_no() == null || channel
						.getManaged_host_no().length() == 0)
						&& (channel.getSlave_managed_host_no() == null || channel
								.getSlave_managed_host_no().length() == 0)) {
					cCount++;
				}
			}
		}

		// Both maps stay null when there is nothing to look up; the description loop below then
		// adds no areaDes at all.
		Map<String, List<CarparkChannelArea>> channelAreaMap = null;
		Map<String, CarparkArea> areaMap = null;
		if (!needQueyChannelNos.isEmpty()) {
			SearchParam p = new SearchParam().addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id)
					.setQueryFields(new String[] { "channel_no", "area_no", "channel_direction" })
					.setOrerbySql("channel_no,area_no,channel_direction");
			// A single channel number uses an equality test; two or more use an IN list.
			if (needQueyChannelNos.size() == 1) {
				p.addEQ("channel_no",
						ServiceUtil.getFirstElement(needQueyChannelNos));
			} else {
				p.addINList("channel_no", needQueyChannelNos);
			}

			List<CarparkChannelArea> channelAreaList = commonDaoService
					.selectList(p, CarparkChannelArea.class, null);
			if (channelAreaList != null && !channelAreaList.isEmpty()) {
				channelAreaMap = new HashMap<String, List<CarparkChannelArea>>();
				Set<String> areaNos = new HashSet<String>();
				// Groups the link rows by channel_no and collects the distinct area numbers for
				// one area query.
				for (CarparkChannelArea ca : channelAreaList) {
					List<CarparkChannelArea> channelAreas = channelAreaMap
							.get(ca.getChannel_no());
					if (channelAreas == null) {
						channelAreas = new LinkedList<CarparkChannelArea>();
						channelAreaMap.put(ca.getChannel_no(), channelAreas);
					}

					channelAreas.add(ca);
					areaNos.add(ca.getArea_no());
				}

				if (areaNos != null && !areaNos.isEmpty()) {
					p = new SearchParam().addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.setQueryFields(new String[] { "area_no", "area_level",
									"area_name" });
					// Same split as for channels: equality for one area number, an IN list for
					// several.
					if (areaNos.size() == 1) {
						p.addEQ("area_no", ServiceUtil.getFirstElement(areaNos));
					} else {
						p.addINList("area_no", areaNos);
					}

					List<CarparkArea> areaList = commonDaoService.selectList(p,
							CarparkArea.class, null);
					if (areaList != null && !areaList.isEmpty()) {
						areaMap = ServiceUtil.toMap(areaList, "area_no");
					}
				}
			}
		}

		// Adds an areaDes text to each row in all four lists by joining its links with ", ". Each
		// part is the area name followed by a space and a bracketed direction label. For example,
		// links to "North" (direction 0) and "South" (direction 1) give "North [entrance label],
		// South [exit label]".
		for (Object item : new Object[] { hostMangedChannelList,
				unManageChannelList, slaveHostMangedChannelList,
				slaveUnManageChannelList }) {
			List<Map<String, Object>> rows = (List<Map<String, Object>>) item;
			if (rows != null && !rows.isEmpty() && channelAreaMap != null
					&& areaMap != null) {
				for (Map<String, Object> row : rows) {
					String channel_no = (String) row.get("channel_no");
					if (channel_no == null)
						continue;

					List<CarparkChannelArea> als = channelAreaMap
							.get(channel_no);
					if (als != null && !als.isEmpty()) {
						StringBuilder sbr = new StringBuilder();
						for (CarparkChannelArea channelArea : als) {
							if (sbr.length() > 0)
								sbr.append(", ");

							// If an area row is missing from areaMap, its name is left out and the
							// part starts with the space before the bracket.
							CarparkArea area = areaMap.get(channelArea
									.getArea_no());
							if (area != null) {
								sbr.append(area.getArea_name());
							}
							// Direction 0 picks the labelEntrance text and any other value picks
							// labelExit; the direction is unboxed, so the value must not be null.
							sbr.append(' ')
									.append('[')
									.append(channelArea.getChannel_direction()
											.intValue() == 0 ? L
											.get("labelEntrance") : L
											.get("labelExit")).append(']');
						}

						row.put("areaDes", sbr.toString());
					}
				}
			}
		}

		// Each list attribute is set only when it has rows, so the view sees an empty list as a
		// missing attribute.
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

		// Deploy type 1 marks a cloud-deployed carpark; the flag is passed to the view as "1" or
		// "0" and drives the rest of the branches.
		boolean cloudDeploycarpark = false;
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
				.getCarpark_deploy_type().intValue() == 1) {
			cloudDeploycarpark = true;
		}
		request.setAttribute("cloudDeploycarpark", cloudDeploycarpark ? "1"
				: "0");

		// Cloud mode counts channels that have neither role assigned. Other modes count the
		// primary unmanaged list and wrap the number in strong tags, so 3 unmanaged channels pass
		// "<strong>3</strong>" to laneNotSetupHostTip2. Exactly one channel uses
		// laneNotSetupHostTip1 instead.
		if (cloudDeploycarpark) {
			if (cCount > 0) {
				if (cCount == 1) {
					request.setAttribute("unManageChannelTip",
							L.get("laneNotSetupHostTip1"));
				} else {
					request.setAttribute("unManageChannelTip",
							L.get("laneNotSetupHostTip2", String.valueOf(cCount)));
				}
			}
		} else {
			if (!unManageChannelList.isEmpty()) {
				if (unManageChannelList.size() == 1) {
					request.setAttribute("unManageChannelTip",
							L.get("laneNotSetupHostTip1"));
				} else {
					request.setAttribute(
							"unManageChannelTip",
							L.get("laneNotSetupHostTip2",
									new StringBuilder("<strong>")
											.append(String
													.valueOf(unManageChannelList
															.size()))
											.append("</strong>").toString()));
				}
			}
		}

		// When the server host is viewed without cloud mode, its stored IP is checked against this
		// machine's IPv4 addresses, and invalidServerIpv4 is set when it isn't among them. Cloud
		// mode uses isConected for the server host, and any other host uses isHostOnline.
		if (host.getHost_no().equals(serverHost.getHost_no())) {
			if (!cloudDeploycarpark) {
				Set<String> serverIpv4set = ServiceUtil.getServiceContext()
						.getLocalIpv4(false);
				// A null address set is swapped for an empty one, so the contains test below flags
				// the stored IP and the view still gets a set.
				if (serverIpv4set == null)
					serverIpv4set = new HashSet<String>();
				
				if (!serverIpv4set.contains(serverHost.getHost_ip())) {
					request.setAttribute("invalidServerIpv4", Boolean.TRUE);
				}
				
				request.setAttribute("serverIpv4set", serverIpv4set);
			} else {
				request.setAttribute("hostOnline", ServiceUtil
						.getServiceContext().isConected(host.getHost_no()));
			}
		} else {
			request.setAttribute("hostOnline", ServiceUtil.getServiceContext()
					.isHostOnline(host.getHost_no()));
		}

		// Outside cloud mode, the viewed host's IP is compared with equipment IPs and with other
		// hosts' IPs, and a free IP is suggested.
		if (!cloudDeploycarpark) {
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);

			// The map goes from equipment IP to equipment number; a conflict message is shown only
			// when that number finds an equipment row.
			Map<String, String> eqIpSet = basicSettingService
					.getAllEquipmentIpSetMap(carpark_id, project_id,
							commonDaoService);

			if (eqIpSet.containsKey(host.getHost_ip())) {
				String equipment_no = eqIpSet.get(host.getHost_ip());
				if (equipment_no != null && equipment_no.length() > 0) {
					CarparkEquipment eq = (CarparkEquipment) commonDaoService.selectOne(
							new SearchParam()
									.setQueryFields(new String[] { "equipment_name" })
									.addEQ("carpark_id", carpark_id)
									.addEQ("project_id", project_id)
									.addEQ("equipment_no", equipment_no),
							CarparkEquipment.class);
					if (eq != null) {
						String eqName = new StringBuilder("[")
								.append(eq.getEquipment_name()).append("]")
								.toString();
						request.setAttribute("ipcrash",
								L.get("deviceIpConflict", eqName));
					}
				}
			}

			// Holds the IP and name of every other host with a non-empty IP; hostsMap is used, so
			// the server host is included unless it is the one being viewed.
			Map<String, String> hostIpSet = new HashMap<String, String>();
			for (CarparkHost h : hostsMap.values()) {
				if (h.getHost_ip() != null && h.getHost_ip().length() > 0) {
					if (!h.getHost_no().equals(host.getHost_no())) {
						hostIpSet.put(h.getHost_ip(), h.getHost_name());
					}
				}
			}

			// Writes the same ipcrash attribute as the device check, so a host conflict replaces
			// any device conflict message set above.
			if (hostIpSet.containsKey(host.getHost_ip())) {
				request.setAttribute(
						"ipcrash",
						L.get("hostIpConflict",
								new StringBuilder("[")
										.append(hostIpSet.get(host.getHost_ip()))
										.append("]").toString()));
			}

			// Every IP seen in use, including the viewed host's own, is passed with that IP to
			// getAvailableIp; the result is shown only when it is non-empty.
			Set<String> allIpSet = new HashSet<String>();
			for (String s : eqIpSet.keySet()) {
				allIpSet.add(s);
			}

			for (String s : hostIpSet.keySet()) {
				allIpSet.add(s);
			}

			allIpSet.add(host.getHost_ip());
			String availableIp = basicSettingService.getAvailableIp(allIpSet,
					host.getHost_ip());

			if (availableIp != null && availableIp.length() > 0) {
				request.setAttribute("availableIp", availableIp);
			}
		} else if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
				.getHost_use().intValue() == 1) {
			// In cloud mode with local host_use 1, viewing the host named in the local config
			// swaps hostOnline for this machine's IPs and HTTP port. Another host with host_use 1
			// shows its LAN connection address and HTTP port, or "unConnected" when no connection
			// state exists.
			if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
					.getHost_no().equals(host.getHost_no())) {
				request.removeAttribute("hostOnline");
				request.setAttribute("localHostIps", ServiceUtil
						.getServiceContext().getLocalIpv4(true));
				request.setAttribute("localHostHttpPort", String
						.valueOf(ServiceUtil.getServiceContext()
								.getHttpServiceServer().getPort()));
			} else if (host.getHost_use().intValue() == 1) {
				HostSate hostState = ServiceUtil.getServiceContext()
						.getOtherHostSateManager()
						.getConnectedLanHostSate(host.getHost_no());
				if (hostState != null) {
					request.setAttribute("lanConnectedIp", hostState
							.getLanSocketAddress().getAddress()
							.getHostAddress());
					request.setAttribute("lanConnectedHttpPort",
							String.valueOf(hostState.getHttpPort()));
				} else {
					request.setAttribute("lanConnectedIp", "unConnected");
				}
			}
		}

		WebUtil.showMainContentWithHead(L.get("menuWebHostSettings"),
				"carparkHost", request, response);
	}

	/**
	 * Checks the request, builds a host with host_use 1, and in one transaction inserts it,
	 * assigns the listed channels to it and grants the long_host_client permission to role "2".
	 * The new host number is returned on success.
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebHostSettings}] - ({permissionAdd})")
	@Path("/addCarparkHost.action")
	public void addCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String host_name = request.getParameter("host_name");
		String net_mode_str = request.getParameter("net_mode");
		String host_type_str = request.getParameter("host_type");
		String manage_channelNos = request.getParameter("manage_channelNos");
		String host_use_str = request.getParameter("host_use");

		// Validation failures answer with code 1 and a message; code 0 carries the new host number
		// and code 2 a save error.
		if (host_name == null || (host_name = host_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseEnter", L.get("hostName")), response);
			return;
		}

		// Double quotes are stripped before the size check, so the 100-byte UTF-8 limit applies to
		// the stored name; 40 three-byte characters, for example, make 120 bytes and are rejected.
		host_name = host_name.replaceAll("\"", "");
		byte[] temp = host_name.getBytes("UTF-8");
		if (temp != null && temp.length > 100) {
			WebUtil.printFinshJson(1,
					L.get("characterTooLong", L.get("hostName")), response);
			return;
		}

		if (net_mode_str == null
				|| (net_mode_str = net_mode_str.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseSelect", L.get("labelNetworkMode")), response);
			return;
		}

		if (host_use_str == null
				|| (host_use_str = host_use_str.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseSelect", L.get("sysDeployType")), response);
			return;
		}

		// Only the trimmed value "1" is accepted here, and the host is stored with host_use 1
		// whatever else the form sends.
		if (!String.valueOf(1).equals(host_use_str)) {
			WebUtil.printFinshJson(1, "Wrong host deployment type", response);
			return;
		}

		int net_mode;

		try {
			net_mode = Integer.parseInt(net_mode_str);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "Wrong network mode", response);
			return;
		}

		// Network mode must parse to 1 or 2; mode 1 needs an entered IP and port, and mode 2 gets
		// generated values below.
		if (net_mode != 1 && net_mode != 2) {
			WebUtil.printFinshJson(1, "Wrong network mode", response);
			return;
		}

		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		String host_ip;
		int host_port;

		if (net_mode == 1) {
			host_ip = request.getParameter("host_ip");
			String host_port_str = request.getParameter("host_port");
			if (host_ip == null || (host_ip = host_ip.trim()).length() == 0) {
				WebUtil.printFinshJson(1,
						L.get("pleaseEnter", L.get("labelLanIp")), response);
				return;
			}

			if (host_port_str == null
					|| (host_port_str = host_port_str.trim()).length() == 0) {
				WebUtil.printFinshJson(1,
						L.get("pleaseEnter", L.get("labelHttpPort")), response);
				return;
			}

			// A blank host type defaults to "1"; the value is parsed when the host object is
			// built.
			if (host_type_str == null
					|| (host_type_str = host_type_str.trim()).length() == 0) {
				host_type_str = String.valueOf(1);
			}

			try {
				host_port = Integer.parseInt(host_port_str);

				// Both 1 and 65535 are rejected, so the accepted ports are 2 through 65534; 8080
				// passes and 1 fails.
				if (host_port <= 1 || host_port >= 65535) {
					throw new Exception();
				}
			} catch (Exception ex) {
				WebUtil.printFinshJson(
						1,
						L.get("checkInputField5", L.get("labelHttpPort"), "1",
								"65535"), response);
				return;
			}

			// Each existing host is compared by name first and then by IP, and the first clash
			// ends the request with its message.
			List<CarparkHost> hostList = commonDaoService.selectList(
					new SearchParam().addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.setOrerbySql("host_no"), CarparkHost.class, null);
			if (hostList != null && !hostList.isEmpty()) {
				for (CarparkHost host : hostList) {
					if (host_name.equals(host.getHost_name())) {
						WebUtil.printFinshJson(1,
								L.get("entryAlreadyExists", host_name), response);
						return;
					}

					if (host_ip.equals(host.getHost_ip())) {
						WebUtil.printFinshJson(1,
								L.get("hostIpConflict",
										new StringBuilder("[").append(host.getHost_name())
												.append("]").toString()),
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

			// An IP already used by equipment is refused; eqName stays empty when the equipment
			// row can't be found, so the message has no bracketed name.
			if (eqIpSet.containsKey(host_ip)) {
				String equipment_no = eqIpSet.get(host_ip);
				String eqName = "";
				if (equipment_no != null && equipment_no.length() > 0) {
					CarparkEquipment eq = (CarparkEquipment) commonDaoService.selectOne(
							new SearchParam()
									.setQueryFields(new String[] { "equipment_name" })
									.addEQ("carpark_id", carpark_id)
									.addEQ("project_id", project_id)
									.addEQ("equipment_no", equipment_no),
							CarparkEquipment.class);
					if (eq != null)
						eqName = new StringBuilder("[").append(eq.getEquipment_name())
								.append("]").toString();
				}

				WebUtil.printFinshJson(1, L.get("deviceIpConflict", eqName),
						response);
				return;
			}
		} else {
			// Mode 2 hosts get port 80 and a random dotted address whose first part is 20–180 and
			// whose other parts are 1–250; this address is not checked against existing IPs.
			host_port = 80;
			if (host_type_str == null
					|| (host_type_str = host_type_str.trim()).length() == 0) {
				host_type_str = String.valueOf(1);
			}
			Random r = new Random();
			host_ip = new StringBuilder(32).append(this.getRand(20, 180, r))
					.append('.').append(this.getRand(1, 250, r)).append('.')
					.append(this.getRand(1, 250, r)).append('.')
					.append(this.getRand(1, 250, r)).toString();
		}

		Date now = WebUtil.getNow();

		CarparkHost host = new CarparkHost();
		host.setCarpark_id(carpark_id);
		host.setCreated_time(now);
		host.setDisable(Integer.valueOf(0));
		host.setHost_ip(host_ip);
		host.setHost_name(host_name);
		host.setHost_port(host_port);
		host.setHost_type(Integer.parseInt(host_type_str));
		host.setHost_use(Integer.valueOf(1));
		host.setLast_updated_time(now);
		host.setNet_mode(Integer.parseInt(net_mode_str));
		host.setProject_id(project_id);

		int insertCount = 0;
		// The host insert, channel updates and permission insert share this session, so any
		// exception rolls all of them back before it is rethrown, and the session is always
		// closed.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			// The id comes from the common sequence and the host number is "C" plus that id, so id
			// 57 gives "C57". Both must be set before the channel and permission writes, which use
			// the host number.
			host.setId(commonDaoService.getSequece("ck_common_seq"));
			host.setHost_no(new StringBuilder("C").append(host.getId()).toString());
			insertCount = commonDaoService.insert(session, host);

			// The comma-separated channel numbers are trimmed and blanks are skipped. Each listed
			// channel in this carpark and project gets this host as managed_host_no, replacing any
			// earlier host.
			if (manage_channelNos != null
					&& (manage_channelNos = manage_channelNos.trim()).length() > 0) {
				String[] nos = manage_channelNos.split(",");
				if (nos != null && nos.length > 0) {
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

			// The permission row takes its own sequence id, and its number follows the same
			// pattern delCarparkHost uses to find and delete it.
			CarparkRolePermission p = new CarparkRolePermission();
			p.setCarpark_id(carpark_id);
			p.setId(commonDaoService.getSequece("ck_common_seq"));
			p.setLast_updated_time(now);
			p.setPermission_no(new StringBuilder("long_host_client_").append(host.getHost_no())
					.toString());
			p.setProject_id(project_id);
			p.setRole_no("2");

			commonDaoService.insert(session, p);
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		// The reply depends only on the host insert count; a count of 0 gives code 2 even though
		// the session was committed.
		if (insertCount > 0) {
			WebUtil.printFinshJson(0, host.getHost_no(), response);
		} else {
			WebUtil.printFinshJson(2, L.get("saveDataError"), response);
		}
	}

	/**
	 * Returns a random int from begin to end inclusive, with negative bounds first raised to 0.
	 * For (1, 250): len is 250, so the result is 1 + |x| % 250, which is 1..250. When end is below
	 * begin, the range runs upward from begin instead, so (10, 5) gives 10..15. Equal bounds
	 * return begin.
	 */
	private int getRand(int begin, int end, Random r) {
		if (begin < 0)
			begin = 0;
		if (end < 0)
			end = 0;

		int len;
		if (end > begin) {
			len = end - begin + 1;
		} else if (end < begin) {
			len = begin - end + 1;
		} else {
			return begin;
		}

		if (len <= 1) {
			return begin;
		} else {
			int absRand = Math.abs(r.nextInt());
			return begin + absRand % len;
		}
	}

	/**
	 * Checks the request, refuses name and IP clashes, and in one transaction updates the host
	 * row, the local config and the channel assignments. It then updates the in-memory local host
	 * and config, replies, and, when the local server's address changed, tells LAN client hosts.
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebHostSettings}] - ({permissionModify})")
	@Path("/updateCarparkHost.action")
	public void updateCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A missing host number answers with the 400 message before any other field is read.
		String hostNo = request.getParameter("hostNo");
		if (hostNo == null || (hostNo = hostNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		String host_name = request.getParameter("host_name");
		String host_type_str = request.getParameter("host_type");
		String host_ip = request.getParameter("host_ip");
		String host_port_str = request.getParameter("host_port");
		String manage_channelNos = request.getParameter("manage_channelNos");
		String unmanage_channelNos = request
				.getParameter("unmanage_channelNos");
		String host_use_str = request.getParameter("host_use");

		if (host_name == null || (host_name = host_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseEnter", L.get("hostName")), response);
			return;
		}

		// Same name rule as when adding: quotes are stripped, then the UTF-8 byte length may be at
		// most 100.
		host_name = host_name.replaceAll("\"", "");
		byte[] temp = host_name.getBytes("UTF-8");
		if (temp != null && temp.length > 100) {
			WebUtil.printFinshJson(1,
					L.get("characterTooLong", L.get("hostName")), response);
			return;
		}

		if (host_use_str == null
				|| (host_use_str = host_use_str.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseSelect", L.get("sysDeployType")), response);
			return;
		}

		if (host_ip == null || (host_ip = host_ip.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseEnter", L.get("labelLanIp")), response);
			return;
		}

		if (host_port_str == null
				|| (host_port_str = host_port_str.trim()).length() == 0) {
			WebUtil.printFinshJson(1,
					L.get("pleaseEnter", L.get("labelHttpPort")), response);
			return;
		}

		if (host_type_str == null
				|| (host_type_str = host_type_str.trim()).length() == 0) {
			host_type_str = String.valueOf(1);
		}

		int host_port;
		try {
			host_port = Integer.parseInt(host_port_str);

			// Same port range as when adding: 2 through 65534.
			if (host_port <= 1 || host_port >= 65535) {
				throw new Exception();
			}
		} catch (Exception ex) {
			WebUtil.printFinshJson(
					1,
					L.get("checkInputField5", L.get("labelHttpPort"), "1",
							"65535"), response);
			return;
		}

		int host_use = Integer.parseInt(host_use_str);
		// The local server host may only be set to host_use 2 or 3, and any other host only to 1,
		// so a client can't be turned into a server here.
		boolean isLocalServer = hostNo.equals(ServiceUtil.getServiceContext()
				.getLocalHostNo());

		if (isLocalServer) {
			if (host_use != 2 && host_use != 3) {
				WebUtil.printFinshJson(1, "Wrong host deployment type", response);
				return;
			}
		} else {
			if (host_use != 1) {
				WebUtil.printFinshJson(1, "Wrong host deployment type", response);
				return;
			}
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();

		// The full host list serves three uses: finding the edited host, the clash checks, and the
		// notification loop at the end.
		List<CarparkHost> hostList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("host_no"), CarparkHost.class, null);
		CarparkHost oldHost = null;
		if (hostList != null && !hostList.isEmpty()) {
			for (CarparkHost h : hostList) {
				if (h.getHost_no().equals(hostNo)) {
					oldHost = h;
					break;
				}
			}
		}

		if (oldHost == null) {
			WebUtil.printFinshJson(1,
					L.get("entryNotExist", L.get("labelHost")), response);
			return;
		}

		// The network mode is not read from the request; the stored value is kept and written back
		// unchanged.
		int net_mode = oldHost.getNet_mode();

		// Name clashes are checked only when the name changes, and the edited host itself is
		// skipped.
		if (!oldHost.getHost_name().equals(host_name)) {
			for (CarparkHost host : hostList) {
				if (!host.getHost_no().equals(hostNo)
						&& host_name.equals(host.getHost_name())) {
					WebUtil.printFinshJson(1,
							L.get("entryAlreadyExists", host_name), response);
					return;
				}
			}
		}

		// IP clashes with other hosts and with equipment are checked only when the IP changes; an
		// unchanged IP is never tested against equipment.
		if (!oldHost.getHost_ip().equals(host_ip)) {
			for (CarparkHost host : hostList) {
				if (!host.getHost_no().equals(hostNo)
						&& host_ip.equals(host.getHost_ip())) {
					WebUtil.printFinshJson(1,
							L.get("hostIpConflict",
									new StringBuilder("[").append(host.getHost_name())
											.append("]").toString()), response);
					return;
				}
			}

			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);

			Map<String, String> eqIpSet = basicSettingService
					.getAllEquipmentIpSetMap(carpark_id, project_id,
							commonDaoService);

			if (eqIpSet.containsKey(host_ip)) {
				String equipment_no = eqIpSet.get(host_ip);
				String eqName = "";
				if (equipment_no != null && equipment_no.length() > 0) {
					CarparkEquipment eq = (CarparkEquipment) commonDaoService.selectOne(
							new SearchParam()
									.setQueryFields(new String[] { "equipment_name" })
									.addEQ("carpark_id", carpark_id)
									.addEQ("project_id", project_id)
									.addEQ("equipment_no", equipment_no),
							CarparkEquipment.class);
					if (eq != null)
						eqName += new StringBuilder("[").append(eq.getEquipment_name())
								.append("]").toString();
				}

				WebUtil.printFinshJson(1, L.get("deviceIpConflict", eqName),
						response);
				return;
			}
		}

		boolean needAdviceOtherHost = false;
		String restartServerUrl = null;

		// When the local server's port changes, the reply carries a URL to reopen this page on the
		// new address; port 80 adds no port suffix, while 8080 adds ":8080".
		if (isLocalServer) {
			if (oldHost.getHost_port().intValue() != host_port) {
				restartServerUrl = new StringBuilder("http://").append(host_ip).toString();
				if (host_port != 80)
					restartServerUrl += ":" + host_port;

				restartServerUrl += "/manage/showCarparkHost.action";

				// The token is JSON holding the user code, an expiry five minutes ahead in
				// milliseconds under the key "timeount", and an MD5 of "user,expiry,LAN sign key",
				// which lets the new address check who sent it and until when.
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("loginUserCode", WebUtil.getLoginManageUser(
						request).getUser_code());
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 5);
				dataMap.put("timeount", String.valueOf(cal.getTimeInMillis()));

				String sign = CryptoUtil.MD5Encode(new StringBuilder()
						.append(dataMap.get("loginUserCode")).append(",")
						.append(dataMap.get("timeount")).append(",")
						.append(ServiceUtil.getServiceContext().getCarpark()
								.getLan_sign_key()).toString());

				dataMap.put("sign", sign);

				String value = GsonBuilder.create().toJson(dataMap);

				// The JSON is encrypted with the common key from the key manager, using that key's
				// own algorithm, and passed as vtocken1.
				Key key = ServiceUtil.getServiceContext().getKeyManager()
						.getKey("KEY_NAME_COMMOM");

				restartServerUrl += "?vtocken1="
						+ CryptoUtil.encrypt(value, "UTF-8", key,
								key.getAlgorithm());

				needAdviceOtherHost = true;
			}

			if (!oldHost.getHost_ip().equals(host_ip)) {
				needAdviceOtherHost = true;
			}
		}

		// localConfig stays null unless a local server field changed, and then carries only the
		// changed fields for a key update.
		CarparkLocalConfig localConfig = null;

		if (isLocalServer) {
			if (host_use != oldHost.getHost_use().intValue()) {
				if (localConfig == null)
					localConfig = new CarparkLocalConfig();
				localConfig.setHost_use(host_use);
			}

			if (net_mode != oldHost.getNet_mode().intValue()) {
				if (localConfig == null)
					localConfig = new CarparkLocalConfig();
				localConfig.setNet_mode(net_mode);
			}

			// A new port or IP is stored as "ip:port" in server_host_port.
			if (needAdviceOtherHost) {
				String newHostPort = new StringBuilder().append(host_ip).append(":")
						.append(host_port).toString();

				if (localConfig == null)
					localConfig = new CarparkLocalConfig();
				localConfig.setServer_host_port(newHostPort);
			}
		}

		// Raised by any field difference and by any config or channel write below.
		boolean insertLog = false;

		if (!host_name.equals(oldHost.getHost_name())) {
			insertLog = true;
		}

		if (!host_ip.equals(oldHost.getHost_ip())) {
			insertLog = true;
		}

		if (oldHost.getHost_port() == null
				|| host_port != oldHost.getHost_port().intValue()) {
			insertLog = true;
		}

		int host_type = Integer.parseInt(host_type_str);
		if (host_type != oldHost.getHost_type().intValue()) {
			insertLog = true;
		}

		if (host_use != oldHost.getHost_use().intValue()) {
			insertLog = true;
		}

		if (net_mode != oldHost.getNet_mode().intValue()) {
			insertLog = true;
		}

		Date now = WebUtil.getNow();
		// oldHostUse is copied first because updateHost is the same object as oldHost, and the
		// setters below overwrite host_use, which the channel release branch later compares.
		final int oldHostUse = oldHost.getHost_use();
		final CarparkHost updateHost = oldHost;

		updateHost.setHost_ip(host_ip);
		updateHost.setHost_name(host_name);
		updateHost.setHost_port(host_port);
		updateHost.setHost_type(Integer.parseInt(host_type_str));
		updateHost.setHost_use(host_use);
		updateHost.setLast_updated_time(now);
		updateHost.setNet_mode(net_mode);

		SqlSession session = commonDaoService.openSqlSession();
		try {
			// The host row is written through the session, so it commits or rolls back together
			// with the config and channel changes.
			commonDaoService.updateIfChangedByPrimeryKey(session, updateHost,
					new String[] { "last_updated_time" });

			if (localConfig != null) {
				// The partial config takes the id of the current local config row, so the key
				// update targets that row.
				localConfig.setId(ServiceUtil.getServiceContext()
						.getCarparkLocalConfig().getId());
				commonDaoService.updateByPrimeryKey(session, localConfig);

				if (!insertLog)
					insertLog = true;
			}

			// Channels are read through the same session so the reconciliation sees the state
			// inside this transaction.
			List<CarparkChannel> channelIst = commonDaoService.selectList(
					session,
					new SearchParam().setQueryFields(new String[] { "id", "channel_no",
							"managed_host_no" }).addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id),
					CarparkChannel.class, null);
			if (channelIst != null && !channelIst.isEmpty()) {
				// For hosts not set to host_use 2, channels this host manages that appear in
				// unmanage_channelNos are cleared, and other channels that appear in
				// manage_channelNos are assigned to it. For example, if C5 manages ch1 and the
				// lists are "ch2,ch3" and "ch1", then ch2 and ch3 move to C5 and ch1 is cleared.
				// Channels named in neither list stay as they are.
				if (host_use != 2) {
					List<Long> addids = new LinkedList<Long>();
					List<Long> delids = new LinkedList<Long>();
					Set<String> selectNos = new HashSet<String>();
					Set<String> unSelectNos = new HashSet<String>();

					if (manage_channelNos != null
							&& (manage_channelNos = manage_channelNos.trim())
									.length() > 0) {
						String[] nos = manage_channelNos.split(",");
						if (nos != null && nos.length > 0) {
							for (String s : nos) {
								s = s.trim();
								if (s.length() > 0) {
									selectNos.add(s);
								}
							}
						}
					}

					if (unmanage_channelNos != null
							&& (unmanage_channelNos = unmanage_channelNos
									.trim()).length() > 0) {
						String[] nos = unmanage_channelNos.split(",");
						if (nos != null && nos.length > 0) {
							for (String s : nos) {
								s = s.trim();
								if (s.length() > 0) {
									unSelectNos.add(s);
								}
							}
						}
					}

					for (CarparkChannel c : channelIst) {
						if (c.getManaged_host_no() != null
								&& c.getManaged_host_no().equals(hostNo)) {
							if (unSelectNos.contains(c.getChannel_no())) {
								delids.add(c.getId());
							}
						} else {
							if (selectNos.contains(c.getChannel_no())) {
								addids.add(c.getId());
							}
						}
					}

					if (addids != null && !addids.isEmpty()) {
						CommonParam updateP = new CommonParam(commonDaoService
								.getTableName(CarparkChannel.class));
						updateP.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
						// One id uses an equality test and several use an IN list; the same split
						// is used for every id-based update below.
						if (addids.size() == 1) {
							updateP.addEQ("id", addids.get(0));
						} else
							updateP.addINList("id", addids);

						updateP.addUpdate("managed_host_no", hostNo);

						commonDaoService.update(session, updateP);

						if (!insertLog)
							insertLog = true;
					}

					if (delids != null && !delids.isEmpty()) {
						CommonParam updateP = new CommonParam(commonDaoService
								.getTableName(CarparkChannel.class));
						updateP.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
						if (delids.size() == 1) {
							updateP.addEQ("id", delids.get(0));
						} else
							updateP.addINList("id", delids);
						updateP.addUpdate("managed_host_no", "");

						commonDaoService.update(session, updateP);

						if (!insertLog)
							insertLog = true;
					}

				} else if (oldHostUse != host_use) {
					// Switching to host_use 2 from another value releases every channel this host
					// manages; if it already was 2, nothing is changed.
					List<Long> ids = new LinkedList<Long>();
					for (CarparkChannel c : channelIst) {
						if (c.getManaged_host_no() != null
								&& c.getManaged_host_no().equals(hostNo)) {
							ids.add(c.getId());
						}
					}

					if (ids != null && !ids.isEmpty()) {
						CommonParam updateP = new CommonParam(commonDaoService
								.getTableName(CarparkChannel.class));
						updateP.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
						if (ids.size() == 1) {
							updateP.addEQ("id", ids.get(0));
						} else
							updateP.addINList("id", ids);
						updateP.addUpdate("managed_host_no", "");

						commonDaoService.update(session, updateP);

						if (!insertLog)
							insertLog = true;
					}
				}
			}

			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		// The cached local host takes the new IP and port only after commit, so a rollback leaves
		// the cache matching the database.
		if (isLocalServer && needAdviceOtherHost) {
			CarparkHost localHost = ServiceUtil.getServiceContext()
					.getLocalHost();
			if (localHost != null) {
				localHost.setHost_ip(host_ip);
				localHost.setHost_port(host_port);
			}
		}

		// Changed values are copied into the in-memory local config after commit, and only where
		// they differ from what is cached.
		if (localConfig != null) {
			if (localConfig.getHost_use() != null
					&& localConfig.getHost_use().intValue() != ServiceUtil
							.getServiceContext().getCarparkLocalConfig()
							.getHost_use().intValue()) {
				ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.setHost_use(localConfig.getHost_use());
			}

			if (localConfig.getNet_mode() != null
					&& localConfig.getNet_mode().intValue() != ServiceUtil
							.getServiceContext().getCarparkLocalConfig()
							.getNet_mode().intValue()) {
				ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.setNet_mode(localConfig.getNet_mode());
			}

			if (localConfig.getServer_host_port() != null
					&& localConfig.getServer_host_port().length() > 0
					&& !localConfig.getServer_host_port().equals(
							ServiceUtil.getServiceContext()
									.getCarparkLocalConfig()
									.getServer_host_port())) {
				ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.setServer_host_port(localConfig.getServer_host_port());
			}
		}

		// The reply is sent before the notification loop, so the browser gets its result or
		// restart URL without waiting on the other hosts' HTTP calls.
		WebUtil.printFinshJson(0, restartServerUrl == null ? "Success"
				: restartServerUrl, response);

		if (isLocalServer && needAdviceOtherHost) {
			// Only other hosts with host_use 1 and network mode 1 are called, at
			// /updateClientSeverHost.action with a token made from the updated host. A call
			// succeeds only when the reply equals the token key followed by "=SUCCESS". A failed
			// reply or a thrown error is logged as a warning and the loop continues with the next
			// host.
			for (CarparkHost otherHost : hostList) {
				if (!otherHost.getHost_no().equals(
						ServiceUtil.getServiceContext().getLocalHostNo())) {
					if (otherHost.getHost_use().intValue() == 1
							&& otherHost.getNet_mode().intValue() == 1) {
						try {
							StringBuilder url = new StringBuilder(128);
							url.append("http://").append(otherHost.getHost_ip());
							if (otherHost.getHost_port().intValue() != 80)
								url.append(":").append(otherHost.getHost_port());
							url.append("/updateClientSeverHost.action?optocken=");
							KeyValueEntry<String, String> keyV = InstallInitAction
									.createOPTocken(updateHost);
							url.append((String) keyV.getValue());

							String result = (String) HttpUtil.doRequest(url.toString(),
									null, null, null, null,
									HttpUtil.createSimpleStringCallback(), 3000,
									6000);

							boolean success = new StringBuilder(String.valueOf((String) keyV.getKey()))
									.append("=SUCCESS")
									.toString().equals(result);
							if (!success) {
								ServiceLog
										.getLog()
										.warn(new StringBuilder("Unable to notify the client host：")
												.append(otherHost.getHost_name())
												.append(" [")
												.append(otherHost.getHost_ip())
												.append("] The server host IP and port number have changed")
												.toString());
							}

						} catch (Throwable ex) {
							ServiceLog
									.getLog()
									.warn(new StringBuilder("Unable to notify the client host：")
											.append(otherHost.getHost_name())
											.append(" [")
											.append(otherHost.getHost_ip())
											.append("] The server host IP and port number have changed")
											.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Refuses to delete the local server host and reports success for a host that doesn't exist.
	 * In one transaction it clears managed_host_no on the channels the host manages, then deletes
	 * the host row and its long_host_client permission.
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebHostSettings}] - ({permissionDelete})")
	@Path("/delCarparkHost.action")
	public void delCarparkHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String hostNo = request.getParameter("hostNo");
		if (hostNo == null || (hostNo = hostNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		if (hostNo
				.equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
			WebUtil.printFinshJson(1, "Unable to delete host!", response);
			return;
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// The lookup filters by carpark and host number only, while the writes below also filter
		// by project.
		CarparkHost host = (CarparkHost) commonDaoService.selectOne(new SearchParam()
				.addEQ("carpark_id", carpark_id).addEQ("host_no", hostNo)
				.setOrerbySql("host_no"), CarparkHost.class);

		if (host == null) {
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}

		SqlSession session = commonDaoService.openSqlSession();
		try {
			// Only the primary managed_host_no is cleared; slave assignments are left as they are.
			SearchParam p = new SearchParam().setQueryFields(new String[] { "id" })
					.addEQ("managed_host_no", hostNo)
					.addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id);
			List<CarparkChannel> clist = commonDaoService.selectList(session,
					p, CarparkChannel.class, null);

			if (clist != null && !clist.isEmpty()) {
				CommonParam updateParam = new CommonParam(commonDaoService
						.getTableName(CarparkChannel.class));
				updateParam.addUpdate("managed_host_no", "");
				// Several ids are added to the update one by one with addIN, and a single id uses
				// an equality test.
				if (clist.size() != 1) {
					for (CarparkChannel c : clist) {
						updateParam.addIN("id", c.getId());
					}
				} else
					updateParam.addEQ("id", clist.get(0).getId());

				commonDaoService.update(session, updateParam);
			}

			final SearchParam delParm = new SearchParam(
					commonDaoService.getTableName(CarparkHost.class));
			delParm.addEQ("host_no", hostNo).addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id);
			commonDaoService.delete(session, delParm);

			// The permission number is built the same way addCarparkHost builds it, so the row
			// granted on add is the one removed here.
			SearchParam delParm1 = new SearchParam(
					commonDaoService.getTableName(CarparkRolePermission.class))
					.addEQ("permission_no",
							new StringBuilder("long_host_client_").append(hostNo).toString())
					.addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id);
			commonDaoService.delete(session, delParm1);

			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		WebUtil.printFinshJson(0, "Success", response);

	}

}

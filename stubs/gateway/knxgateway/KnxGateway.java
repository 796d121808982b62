/*
 * Stand-in for a KNXnet/IP gateway, the device the app talks KNX through; compiled for the tests
 * only, not into the app. Built on calimero-core's own frame classes, it answers search requests
 * with its device and service-family description, takes one tunnelling connection (connect,
 * connection state, disconnect, acks and L_Data confirmations), hands the app group writes that a
 * test gives it, records the group writes the app sends, and for routing takes and sends routing
 * indications on a multicast group.
 */
package knxgateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.IndividualAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.cemi.CEMI;
import tuwien.auto.calimero.cemi.CEMILData;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectionstateRequest;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectionstateResponse;
import tuwien.auto.calimero.knxnetip.servicetype.DisconnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.DisconnectResponse;
import tuwien.auto.calimero.knxnetip.servicetype.KNXnetIPHeader;
import tuwien.auto.calimero.knxnetip.servicetype.PacketHelper;
import tuwien.auto.calimero.knxnetip.servicetype.RoutingIndication;
import tuwien.auto.calimero.knxnetip.servicetype.SearchRequest;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ServiceAck;
import tuwien.auto.calimero.knxnetip.servicetype.ServiceRequest;
import tuwien.auto.calimero.knxnetip.util.DeviceDIB;
import tuwien.auto.calimero.knxnetip.util.HPAI;
import tuwien.auto.calimero.knxnetip.util.ServiceFamiliesDIB;
import tuwien.auto.calimero.knxnetip.util.TunnelCRD;
import tuwien.auto.calimero.link.medium.KNXMediumSettings;

public class KnxGateway implements AutoCloseable {
    private static final InetAddress SEARCH_GROUP = address("224.0.23.12");
    private static final int CHANNEL = 7;

    private final InetAddress address;
    private final int port;
    private final String name;
    private final InetAddress routingGroup;
    private final NetworkInterface nic;
    private final MulticastSocket socket;
    private final Thread receiver;
    private final List<String> writes = Collections.synchronizedList(new ArrayList<String>());
    /** Routing indications sent to the group, which come back to this socket too. */
    private final List<byte[]> echoes = Collections.synchronizedList(new ArrayList<byte[]>());
    private InetSocketAddress client;
    private int sendSeq;

    /**
     * A gateway at address:port that answers searches; it routes on routingGroup (port 3671, as
     * routing always uses), or tunnels when routingGroup is null.
     */
    public KnxGateway(String address, int port, String name, String routingGroup) throws IOException {
        this.address = InetAddress.getByName(address);
        this.port = port;
        this.name = name;
        this.routingGroup = routingGroup == null ? null : InetAddress.getByName(routingGroup);
        nic = NetworkInterface.getByInetAddress(this.address);
        socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(routingGroup == null ? port : 3671));
        socket.setNetworkInterface(nic);
        socket.joinGroup(new InetSocketAddress(SEARCH_GROUP, 0), nic);
        if (this.routingGroup != null)
            socket.joinGroup(new InetSocketAddress(this.routingGroup, 0), nic);
        receiver = new Thread(this::receive, "KNX gateway " + name);
        receiver.setDaemon(true);
        receiver.start();
    }

    private static InetAddress address(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The group writes the app sent, as "main/middle/sub=hex data". */
    public List<String> writes() {
        synchronized (writes) {
            return new ArrayList<String>(writes);
        }
    }

    public synchronized boolean connected() {
        return client != null;
    }

    /** Sends a group value write from the bus to the app. */
    public synchronized void groupWrite(String groupAddress, byte[] data) throws Exception {
        byte[] tpdu = new byte[data.length + 2];
        tpdu[1] = (byte) 0x80;
        System.arraycopy(data, 0, tpdu, 2, data.length);
        CEMILData frame = new CEMILData(CEMILData.MC_LDATA_IND, new IndividualAddress(1, 1, 10),
                new GroupAddress(groupAddress), tpdu, Priority.LOW);
        if (routingGroup != null) {
            byte[] packet = PacketHelper.toPacket(new RoutingIndication(frame));
            echoes.add(packet);
            send(packet, new InetSocketAddress(routingGroup, 3671));
        }
        else if (client != null)
            send(PacketHelper.toPacket(new ServiceRequest(KNXnetIPHeader.TUNNELING_REQ, CHANNEL, sendSeq++ & 0xff, frame)), client);
        else
            throw new IllegalStateException("no tunnel connected");
    }

    private void send(byte[] packet, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    private void receive() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                if (!echo(Arrays.copyOf(packet.getData(), packet.getLength())))
                    handle(packet);
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean echo(byte[] packet) {
        synchronized (echoes) {
            for (byte[] sent : echoes) {
                if (Arrays.equals(sent, packet))
                    return echoes.remove(sent);
            }
            return false;
        }
    }

    private synchronized void handle(DatagramPacket packet) throws Exception {
        byte[] data = packet.getData();
        KNXnetIPHeader h = new KNXnetIPHeader(data, 0);
        int body = h.getStructLength();
        InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
        switch (h.getServiceType()) {
        case KNXnetIPHeader.SEARCH_REQ:
            // The response lists core, tunnelling and routing in either mode, whereas a KNXnet/IP
            // device lists only the service families it offers.
            send(PacketHelper.toPacket(new SearchResponse(new HPAI(address, port),
                    new DeviceDIB(name, 0, 0, KNXMediumSettings.MEDIUM_TP1, new IndividualAddress(1, 1, 0),
                            new byte[6], routingGroup == null ? SEARCH_GROUP : routingGroup, nic.getHardwareAddress()),
                    new ServiceFamiliesDIB(new int[] {ServiceFamiliesDIB.CORE, ServiceFamiliesDIB.TUNNELING,
                            ServiceFamiliesDIB.ROUTING}, new int[] {1, 1, 1}))),
                    endpoint(new SearchRequest(data, body).getEndpoint(), from));
            break;
        // A new connect request replaces the single client and restarts the sequence at 0, always
        // on channel 7, unlike a KNXnet/IP gateway, which gives each tunnel its own channel.
        case KNXnetIPHeader.CONNECT_REQ:
            ConnectRequest connect = new ConnectRequest(data, body);
            client = endpoint(connect.getDataEndpoint(), from);
            sendSeq = 0;
            send(PacketHelper.toPacket(new ConnectResponse(CHANNEL, 0, new HPAI(address, port), new TunnelCRD(new IndividualAddress(1, 1, 200)))),
                    endpoint(connect.getControlEndpoint(), from));
            break;
        case KNXnetIPHeader.CONNECTIONSTATE_REQ:
            ConnectionstateRequest state = new ConnectionstateRequest(data, body);
            // The channel id of the request is never checked, here or in the other tunnelling
            // cases, whereas a KNXnet/IP gateway checks it.
            send(PacketHelper.toPacket(new ConnectionstateResponse(CHANNEL, client != null ? 0 : 0x21)), endpoint(state.getControlEndpoint(), from));
            break;
        case KNXnetIPHeader.DISCONNECT_REQ:
            DisconnectRequest disconnect = new DisconnectRequest(data, body);
            client = null;
            send(PacketHelper.toPacket(new DisconnectResponse(CHANNEL, 0)), endpoint(disconnect.getEndpoint(), from));
            break;
        case KNXnetIPHeader.TUNNELING_REQ:
            ServiceRequest request = PacketHelper.getServiceRequest(h, data, body);
            // Every tunnelling request is acked with status 0 whatever its sequence number,
            // whereas a KNXnet/IP server drops repeated or out-of-order requests.
            send(PacketHelper.toPacket(new ServiceAck(KNXnetIPHeader.TUNNELING_ACK, CHANNEL, request.getSequenceNumber(), 0)), from);
            CEMI frame = request.getCEMI();
            if (frame != null && frame.getMessageCode() == CEMILData.MC_LDATA_REQ) {
                record((CEMILData) frame);
                byte[] con = frame.toByteArray();
                con[0] = (byte) CEMILData.MC_LDATA_CON;
                // The confirmation is sent once, with no wait for the client's ack and no repeat,
                // while a KNXnet/IP server repeats a request whose ack does not come.
                send(PacketHelper.toPacket(new ServiceRequest(KNXnetIPHeader.TUNNELING_REQ, CHANNEL, sendSeq++ & 0xff,
                        new CEMILData(con, 0, con.length))), client != null ? client : from);
            }
            break;
        case KNXnetIPHeader.ROUTING_IND:
            record((CEMILData) new RoutingIndication(data, body, h.getTotalLength() - body).getCEMI());
            break;
        default:
            break;
        }
    }

    /** A NAT endpoint (0.0.0.0:0) means: answer where the packet came from. */
    private static InetSocketAddress endpoint(HPAI hpai, InetSocketAddress from) {
        if (hpai.getAddress().isAnyLocalAddress() || hpai.getPort() == 0)
            return from;
        return new InetSocketAddress(hpai.getAddress(), hpai.getPort());
    }

    private void record(CEMILData frame) {
        byte[] tpdu = frame.getPayload();
        if (!(frame.getDestination() instanceof GroupAddress) || tpdu.length < 2 || (tpdu[1] & 0xc0) != 0x80)
            return;
        StringBuilder hex = new StringBuilder();
        if (tpdu.length == 2)
            hex.append(String.format("%02X", tpdu[1] & 0x3f));
        for (int i = 2; i < tpdu.length; i++)
            hex.append(String.format("%02X", tpdu[i]));
        writes.add(frame.getDestination() + "=" + hex);
    }

    @Override
    public void close() {
        socket.close();
    }
}

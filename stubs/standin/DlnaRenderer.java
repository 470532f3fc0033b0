/*
 * Stand-in for a DLNA MediaRenderer (a TV or speaker on the network), which can't be had here: a jupnp
 * UPnP device on 127.0.0.1 with AVTransport and RenderingControl (jupnp.support). It keeps its playing
 * state from the commands it gets, fetches the URI it is handed as a renderer would, and sends LastChange
 * events. Its description names its URLBase. Runs beside the app's own UPnP service in one JVM, so it has its own Jetty.
 * As a TV it looks for no other devices: jupnp keeps descriptor fetches in flight JVM-wide, so its fetch of
 * another renderer's description would make the app skip that renderer's announcement.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;

import javax.xml.transform.Source;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.JettyContainer;
import org.jupnp.binding.xml.Descriptor;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.binding.xml.UDA10DeviceDescriptorBinderImpl;
import org.jupnp.model.Namespace;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.model.profile.RemoteClientInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.model.Channel;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class DlnaRenderer {

    public volatile String uri;
    public volatile String metadata;
    /** What the renderer read from the URI it was handed (null until it has fetched it). */
    public volatile byte[] fetched;
    public volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    public volatile int volume = 50;
    public volatile boolean muted;
    /** The track duration the renderer reports; "00:00:00" is a TV that does not know it. */
    public volatile String trackDuration = "00:10:00";

    private long positionMs;
    private long playingSince;
    private final String name;
    private UpnpService upnpService;
    private AVTransport avTransport;

    public DlnaRenderer(String name) {
        this.name = name;
    }

    /** The TV's own remote pauses the playback (the app hears of it through LastChange). */
    public void pauseOnDevice() {
        setState(TransportState.PAUSED_PLAYBACK);
    }

    public synchronized long positionMs() {
        // The position keeps growing while PLAYING with no limit, so it can pass trackDuration,
        // unlike a real renderer, which stops at the end of the track.
        return positionMs + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
    }

    private synchronized void setState(TransportState newState) {
        positionMs = positionMs();
        playingSince = System.currentTimeMillis();
        state = newState;
        LastChange lastChange = avTransport.getLastChange();
        lastChange.setEventedValue(new UnsignedIntegerFourBytes(0), new AVTransportVariable.TransportState(newState));
        lastChange.fire(avTransport.getPropertyChangeSupport());
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        avTransport = new AVTransport();
        LocalService<AVTransport> transportService = new AnnotationLocalServiceBinder().read(AbstractAVTransportService.class);
        transportService.setManager(new DefaultServiceManager<AVTransport>(transportService, null) {
            @Override
            protected AVTransport createServiceInstance() {
                return avTransport;
            }
        });
        LocalService<Rendering> renderingService = new AnnotationLocalServiceBinder().read(AbstractAudioRenderingControl.class);
        Rendering rendering = new Rendering();
        renderingService.setManager(new DefaultServiceManager<Rendering>(renderingService, null) {
            @Override
            protected Rendering createServiceInstance() {
                return rendering;
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(java.util.UUID.nameUUIDFromBytes(name.getBytes()))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Stand-in"), new ModelDetails("Renderer", "127.0.0.1", "1")),
                new LocalService[]{transportService, renderingService});
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        upnpService = new UpnpServiceImpl(new Configuration(port)) {
            @Override
            protected ProtocolFactory createProtocolFactory() {
                return new ProtocolFactoryImpl(this) {
                    @Override
                    protected ReceivingAsync createReceivingNotification(IncomingDatagramMessage<UpnpRequest> message) {
                        return null;
                    }

                    @Override
                    protected ReceivingAsync createReceivingSearchResponse(IncomingDatagramMessage<UpnpResponse> message) {
                        return null;
                    }
                };
            }
        };
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
    }

    public void stop() {
        if (upnpService != null) {
            upnpService.shutdown();
        }
    }

    private void fetch(String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                fetched = out.toByteArray();
            } catch (IOException e) {
                fetched = new byte[0];
            }
        }).start();
    }

    private class AVTransport extends AbstractAVTransportService {

        AVTransport() {
            // the support jar lacks the LastChange schemas: parse without validation
            super(new LastChange(new AVTransportLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) {
            uri = currentURI;
            metadata = currentURIMetaData;
            fetched = null;
            synchronized (DlnaRenderer.this) {
                positionMs = 0;
            }
            fetch(currentURI);
            setState(TransportState.STOPPED);
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(uri, metadata);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            // The track number is always 1 and the duration is always the trackDuration field,
            // whatever URI was set; a real renderer reports the loaded media's own values.
            return new PositionInfo(1, trackDuration, metadata, uri, ModelUtil.toTimeString(positionMs() / 1000),
                    ModelUtil.toTimeString(positionMs() / 1000), Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            setState(TransportState.STOPPED);
            synchronized (DlnaRenderer.this) {
                positionMs = 0;
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            // Play is taken in any state, even NO_MEDIA_PRESENT, and the speed is ignored; a real
            // renderer answers a play with no media loaded, or an unsupported speed, with an
            // AVTransport error.
            setState(TransportState.PLAYING);
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            setState(TransportState.PAUSED_PLAYBACK);
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            synchronized (DlnaRenderer.this) {
                // The unit is ignored and the target is always read as a time, unlike a real
                // renderer, which also takes units such as track numbers and rejects targets
                // outside the track. The state does not change and no LastChange event is sent.
                positionMs = ModelUtil.fromTimeString(target) * 1000;
                playingSince = System.currentTimeMillis();
            }
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }
    }

    private class Rendering extends AbstractAudioRenderingControl {

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return muted;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) {
            muted = desiredMute;
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }
    }

    /** Loopback only, with its own Jetty (see JettyContainer). */
    private static class Configuration extends DefaultUpnpServiceConfiguration {

        private final int streamPort;

        Configuration(int streamPort) {
            super(streamPort, NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
            this.streamPort = streamPort;
        }

        /** The description names its URLBase, as UPnP 1.0 renderers do (jupnp leaves it out). */
        @Override
        protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
            return new UDA10DeviceDescriptorBinderImpl() {
                @Override
                protected void generateRoot(Namespace namespace, Device device, Document descriptor, RemoteClientInfo info) {
                    super.generateRoot(namespace, device, descriptor, info);
                    Element base = descriptor.createElementNS(Descriptor.Device.NAMESPACE_URI, "URLBase");
                    base.setTextContent("http://127.0.0.1:" + streamPort + "/");
                    descriptor.getDocumentElement().appendChild(base);
                }
            };
        }

        @Override
        public StreamClient createStreamClient() {
            return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(), networkAddressFactory.getStreamListenPort()));
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    return iface.isLoopback() && iface.isUp();
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    return address.isLoopbackAddress() && address.getAddress().length == 4;
                }
            };
        }
    }
}

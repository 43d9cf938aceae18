/*
 * STAND-IN for the time-stamp authority (TSA) that the native library ZaldenorLib asks for RFC 3161 tokens
 * (Signer/FileSigner.addTimeStampMessage, TimeStamp@tsaIP:tsaPort). It signs real RFC 3161 tokens with the
 * test PKI's TSA certificate (BouncyCastle), over RFC 3161 §3.3's TCP transport on 127.0.0.1: a 4-byte length
 * of what follows, a flag byte (0x00 tsaMsg: TimeStampReq; 0x05 finalMsg: TimeStampResp; 0x06 errorMsgRep:
 * text) and the value; one request per connection. Policy 2.999.1, accuracy 1 second, serials counting up.
 * Command line: java zaldenor.stub.Tsa <TSA certificate PEM> <its plain PKCS#8 key PEM> <port>
 */
package zaldenor.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class Tsa
{
    private static final int MAX_REQUEST = 1 << 16;

    private final TimeStampResponseGenerator responder;
    private ServerSocket server;
    private Thread thread;
    private BigInteger serial = BigInteger.ZERO;

    public Tsa(File certPem, File plainKeyPem) throws Exception
    {
        X509Certificate cert;
        try (InputStream is = Files.newInputStream(certPem.toPath())) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
        PrivateKey key;
        try (Reader r = Files.newBufferedReader(plainKeyPem.toPath(), StandardCharsets.US_ASCII);
             PEMParser p = new PEMParser(r)) {
            key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) p.readObject());
        }
        DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build()
                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert), sha256,
                new ASN1ObjectIdentifier("2.999.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        tokens.setAccuracySeconds(1);
        responder = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /** Serves on 127.0.0.1:port (0: a free one). */
    public Tsa start(int port) throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread = new Thread(this::serve, "tsa");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void stop() throws InterruptedException
    {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        thread.join(5000);
    }

    private void serve()
    {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                answer(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            } catch (Exception e) {
                if (!server.isClosed()) System.err.println("tsa: " + e);
            }
        }
    }

    private void answer(DataInputStream in, DataOutputStream out) throws Exception
    {
        int len = in.readInt(), flag = in.readUnsignedByte();
        if (len < 1 || len > MAX_REQUEST) throw new IOException("bad length " + len);
        byte[] value = new byte[len - 1];
        in.readFully(value);
        byte[] reply;
        // RFC 3161 §3.3 also has pollReq, pollRep, negPollRep and partialMsgRep. This stub never
        // defers a response: it answers any flag other than tsaMsg, including pollReq, with
        // errorMsgRep, whereas a TSA following the RFC answers a pollReq with pollRep or
        // negPollRep.
        if (flag != 0x00) {
            reply = ("expected a tsaMsg (0x00), got flag " + flag).getBytes(StandardCharsets.US_ASCII);
            flag = 0x06;
        } else {
            BigInteger n;
            synchronized (this) {
                n = serial = serial.add(BigInteger.ONE);
            }
            reply = responder.generate(new TimeStampRequest(value), n, new Date()).getEncoded();
            flag = 0x05;
        }
        out.writeInt(reply.length + 1);
        out.writeByte(flag);
        out.write(reply);
        out.flush();
    }

    public static void main(String[] args) throws Exception
    {
        Tsa t = new Tsa(new File(args[0]), new File(args[1])).start(Integer.parseInt(args[2]));
        System.out.println("TSA on 127.0.0.1:" + t.getPort());
        t.thread.join();
    }
}

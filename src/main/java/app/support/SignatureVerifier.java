/*
 * Checks a message against a signature string using the public key of the "signticket" certificate
 * in a keystore bundled as a raw resource. The key is loaded on the first verify call and cached
 * in publicKey for later calls. Every loading or verifying failure is turned into an AppException
 * carrying a localized message plus a numbered suffix that tells the cause apart.
 */
package app.support;

import android.content.Context;

import app.res.StringIdResources;
import app.error.AppException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class SignatureVerifier
{
    public Context context;
    /**
     * Key cache; a caller may set it beforehand to skip the keystore loading entirely.
     */
    public PublicKey publicKey;

    public SignatureVerifier(Context context)
    {
        this.context = context;
    }

    public boolean verify(String message, String signature) throws AppException
    {
        if(publicKey == null)
        {
            InputStream inputStream = null;
            PublicKey loadedKey = null;

            // load public key from resources
            try
            {
                inputStream = context.getResources().openRawResource(MapCategory.keystore);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The keystore uses the platform default type and must have been created with this
                // password, otherwise load throws IOException and the "(4)" error follows.
                keyStore.load(inputStream, "xx6789xx123".toCharArray());

                Certificate certificate = keyStore.getCertificate("signticket");
                if(certificate == null)
                {
                    // A keystore without the alias fails with a "not found" suffix instead of a
                    // NullPointerException on getPublicKey.
                    throw new AppException(context.getString(StringIdResources.sigcheck_ex_loadkey) + " (not found)");
                }
                loadedKey = certificate.getPublicKey();
            }
            catch(FileNotFoundException e)
            {
                // Suffixes (1) to (5) map to missing resource, keystore, algorithm, I/O and
                // certificate errors respectively.
                throw new AppException(context.getString(StringIdResources.sigcheck_ex_loadkey) + " (1)", e);
            }
            catch(KeyStoreException e)
            {
                throw new AppException(context.getString(StringIdResources.sigcheck_ex_loadkey) + " (2)", e);
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new AppException(context.getString(StringIdResources.sigcheck_ex_loadkey) + " (3)", e);
            }
            catch(IOException e)
            {
                throw new AppException(context.getString(StringIdResources.sigcheck_ex_loadkey) + " (4)", e);
            }
            catch(CertificateException e)
            {
                throw new AppException(context.getString(StringIdResources.sigcheck_ex_loadkey) + " (5)", e);
            }
            finally
            {
                if(inputStream != null)
                {
                    try
                    {
                        // Close failures are swallowed so they cannot replace the exception
                        // already in flight.
                        inputStream.close();
                    }
                    catch(Exception e)
                    {}
                }
            }
            // Assigned only after a successful load, so a failed attempt leaves the cache null and
            // the next call tries again.
            publicKey = loadedKey;
        }

        // verify signature against message
        try
        {
            Signature sig = Signature.getInstance("SHA1WithRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signer must have hashed the same
            // byte encoding of the message.
            sig.update(message.getBytes());
            
            // The signature string is turned into bytes by StringUtils.decode; a mismatch returns
            // false, while malformed signature bytes raise SignatureException and give error
            // "(3)".
            return sig.verify(StringUtils.decode(signature));
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new AppException(context.getString(StringIdResources.sigcheck_ex_error) + " (1)", e);
        }
        catch(InvalidKeyException e)
        {
            throw new AppException(context.getString(StringIdResources.sigcheck_ex_error) + " (2)", e);
        }
        catch(SignatureException e)
        {
            throw new AppException(context.getString(StringIdResources.sigcheck_ex_error) + " (3)", e);
        }
    }
}

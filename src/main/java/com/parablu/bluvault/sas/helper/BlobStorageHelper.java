/*
 * Uploads files to Azure Blob Storage and deletes blobs there, one container per cloud and product
 * type. Every call goes through getBlobClient, which builds the container name and strips a
 * leading slash from the path. setConnectionString must run before any other method, because it
 * creates the service client they all use. After each upload the caller gets back a read link that
 * lasts seven days.
 */
package com.parablu.bluvault.sas.helper;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.parablu.pcbd.domain.Cloud;

import java.io.File;
import java.time.OffsetDateTime;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Azure Blob Storage: each cloud keeps one container per product type, named
 * "<cloudName>-<productType>" in lower case, and a file's blob is named after its path.
 */
public class BlobStorageHelper {

	private static Logger logger = LogManager.getLogger(BlobStorageHelper.class);

	/**
	 * Number of days a returned read link stays valid, counted from the moment of upload.
	 */
	private static final int LINK_VALID_DAYS = 7;

	/**
	 * Stays null until setConnectionString runs, so uploads and deletes fail before that.
	 */
	private BlobServiceClient blobServiceClient;

	public void setConnectionString(String connectionString) {
		this.blobServiceClient = new BlobServiceClientBuilder().connectionString(connectionString).buildClient();
	}

	public void removeFromBlob(Cloud cloud, String path, String cloudName, String productType) {
		// deleteIfExists returns false rather than throwing when the blob or its container is
		// absent, so the logged flag tells you whether anything was removed.
		boolean deleted = getBlobClient(cloudName, productType, path).deleteIfExists();
		logger.debug("blob " + path + " removed from " + productType + " of " + cloudName + "....." + deleted);
	}

	/** Uploads the file as the blob of that path and returns a link that reads it. */
	public String uploadToBlob(File file, String path, String cloudName, String productType) {
		// The container is created before the upload, so the first file for a new cloud and
		// product pair does not fail on a missing container.
		getContainerClient(cloudName, productType).createIfNotExists();
		BlobClient blobClient = getBlobClient(cloudName, productType, path);
		// The true flag overwrites an existing blob of the same name, so uploading the same path
		// twice replaces the first copy.
		blobClient.uploadFromFile(file.getPath(), true);
		// Read-only service SAS whose expiry is now plus LINK_VALID_DAYS; generateSas signs it
		// with the account key taken from the connection string.
		BlobServiceSasSignatureValues sasValues = new BlobServiceSasSignatureValues(
				OffsetDateTime.now().plusDays(LINK_VALID_DAYS), new BlobSasPermission().setReadPermission(true));
		// The link is the blob URL, then "?", then the SAS query string.
		return blobClient.getBlobUrl() + "?" + blobClient.generateSas(sasValues);
	}

	private BlobContainerClient getContainerClient(String cloudName, String productType) {
		// Joins the cloud name and product type with a dash and lower-cases the result: cloudName
		// "Acme" and productType "syncupload" give container "acme-syncupload".
		return blobServiceClient.getBlobContainerClient((cloudName + "-" + productType).toLowerCase());
	}

	private BlobClient getBlobClient(String cloudName, String productType, String path) {
		// Only one leading slash is removed, so "/a/b.txt" becomes the blob name "a/b.txt", while
		// "a/b.txt" is used unchanged.
		return getContainerClient(cloudName, productType).getBlobClient(StringUtils.removeStart(path, "/"));
	}
}

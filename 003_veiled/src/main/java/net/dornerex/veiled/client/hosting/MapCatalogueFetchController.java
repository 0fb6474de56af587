/*
 * Loads the map catalogue for hosting on a background worker and applies the result on the
 * Minecraft client thread. The worker scans and checks installed packages, reusing a cached scan
 * when one exists, then reads the published catalogue when a base URI is configured. start
 * registers the controller with ClientCatalogueWorkflows and restarts the retry gate. tick closes
 * the flow once ownership is lost, times out stuck attempts and calls load when the gate is due.
 * Each load or invalidation raises generation, so a late completion from an older attempt is
 * ignored; close stops everything and unregisters.
 */
package net.dornerex.veiled.client.hosting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.request.ReadRecoveryTiming;
import net.dornerex.veiled.client.request.ReadRetryGate;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.minecraft.client.Minecraft;

public final class MapCatalogueFetchController implements AutoCloseable {
	public enum Installation { REMOTE, INSTALLED_UNVERIFIED, INSTALLED_VALID, INSTALLED_DAMAGED }
	/**
	 * Result of one worker run; a non-null remoteFailure makes the attempt retryable even though
	 * the local inventory in it is still applied.
	 */
	private record Catalogue(List<MapFamily> families, List<MapRelease> local, Map<String,Installation> installed, String warning, Throwable remoteFailure) {}
	/**
	 * Cached installed scan, keyed by archive SHA-256, so later attempts skip acquiring every
	 * package again.
	 */
	private record LocalInventory(List<MapRelease> releases, Map<String,Installation> installed) {}

	private final MapCatalogueModel model = new MapCatalogueModel();
	private final ReadRetryGate gate = new ReadRetryGate(ReadRecoveryTiming.DEFAULT.retryInterval(), ReadRecoveryTiming.DEFAULT.catalogueDeadline());
	/**
	 * generation tags each request and is raised to orphan in-flight completions; attemptId is the
	 * gate attempt that tick checks for expiry.
	 */
	private long generation, attemptId;
	private WorldIoExecutor.CancellableSubmission<Catalogue> submissionHandle;
	/**
	 * Starts completed so the first load is not blocked; later loads wait until the previous
	 * worker has really stopped, even after a cancel.
	 */
	private CompletableFuture<?> workerFinished = CompletableFuture.completedFuture(null);
	private OwnedResources workResources;
	private LocalInventory localInventory;
	private List<MapFamily> families = List.of();
	private Map<String,Installation> installed = Map.of();
	private String warning = "hosting.veiled.loading_maps";
	private String selectedId; private InstalledMapSelection selectedSelection; private boolean selectedFromCatalogue;
	private ClientRoomSession.Token owner; private UUID epoch; private boolean room, loading, closed, started, refreshLocalPending, notifyPending;
	private Runnable listener = () -> {};

	public MapCatalogueModel model(){return model;}
	public List<MapFamily> families(){return families;}
	public Map<String,Installation> installed(){return installed;}
	public String warning(){return warning;}
	public String selectedId(){return selectedId;}
	public InstalledMapSelection selectedSelection(){return selectedSelection;}
	public boolean selectedFromCatalogue(){return selectedFromCatalogue;}
	public void select(String id, InstalledMapSelection selection, boolean remote){
		selectedId=id;
		selectedSelection=selection;
		selectedFromCatalogue=remote;
	}

	public void start(boolean room, Runnable listener){
		this.listener=listener;
		// A repeated start only swaps the listener and queues a notification for the next tick;
		// room, owner and epoch keep their first values.
		if(started){notifyPending=true; return;}
		started=true;
		this.room=room;
		// The token and epoch are captured now so that ownsFlow and owns can detect a change of
		// session or room later.
		if(room){owner=ClientRoomSession.token(); var view=ClientRoomState.view(); epoch=view==null?null:view.roomEpoch();}
		ClientCatalogueWorkflows.add(this);
		gate.restart();
	}
	/**
	 * Clears the listener only if it is still the given one, so a listener installed by a later
	 * start survives.
	 */
	void detach(Runnable owner){if(listener==owner)listener=()->{};}
	public boolean roomSelection(){return room;}
	boolean owns(ClientRoomSession.Token token, UUID roomEpoch){return started&&!closed&&room&&Objects.equals(owner,token)&&Objects.equals(epoch,roomEpoch);}

	public void refreshLocal(){
		localInventory=null;
		// A running worker may have used the old cache, so the flag stops its result from being
		// cached and restarts the gate once it lands.
		if(loading){refreshLocalPending=true;}
		else if(!gate.enabled()){gate.restart();}
	}

	private void notifyListener(){listener.run();}
	private void load(){
		// Only one load at a time, only when the gate says it is due, and only after the previous
		// worker has finished.
		if(loading||!gate.due()||!workerFinished.isDone())return;
		loading=true;
		long attempt=gate.begin();
		attemptId=attempt;
		OwnedResources resources=new OwnedResources();
		workResources=resources;
		long request=++generation;
		ClientDiagnostics.WorkToken work=ClientDiagnostics.beginWork();
		// Snapshot taken on the client thread; the worker reads this local copy, not the field.
		LocalInventory cached=localInventory;
		var submission=PrivateHosting.content().submitCancellable(()->{
			List<MapRelease> local=cached==null?PrivateHosting.packages().installed():cached.releases();
			Map<String,Installation> inventory=cached==null?new HashMap<>():new HashMap<>(cached.installed());
			if(cached==null)for(MapRelease release:local){
				MapCompatibility needed=HostCompatibility.current(release.compatibility().requiredStemIds());
				Installation state=Installation.INSTALLED_UNVERIFIED;
				// Releases that cannot load on the current host stay INSTALLED_UNVERIFIED; the
				// rest are VALID if a lease can be acquired and DAMAGED if acquiring throws.
				if(release.compatibility().canLoadOn(needed)){
					try(var lease=PrivateHosting.packages().acquire(release.selection(),needed)){
						state=Installation.INSTALLED_VALID;
					}catch(IOException | RuntimeException damaged){
						state=Installation.INSTALLED_DAMAGED;
					}
				}
				inventory.put(release.selection().archiveSha256(),state);
			}
			List<MapFamily> remote=List.of();
			String label="hosting.veiled.choose_map";
			Throwable remoteFailure=null;
			// Without a base URI the remote list stays empty and no failure is recorded, so the
			// gate stops instead of retrying.
			if(PrivateHosting.configuration().catalogueBaseUri()!=null)try(var catalogue=new PublishedCatalogue(PrivateHosting.configuration().catalogueBaseUri())){
				// Registering the catalogue lets close(), and the resources::close hook given to
				// submitCancellable, shut it while the worker still holds it.
				resources.own(catalogue);
				var accepted=new ArrayList<MapFamily>();
				for(var family:catalogue.families()){
					boolean conflict=false;
					for(var version:family.releases())if(local.contains(version.release()))try{
						PrivateHosting.packages().rememberProvenance(family,version.release());
					}catch(IOException ex){conflict=true;label="hosting.veiled.provenance_conflict";}
					if(!conflict)accepted.add(family);
				}
				remote=List.copyOf(accepted);
			}catch(Exception ex){
				label="hosting.veiled.catalogue_offline";
				remoteFailure=ex;
			}
			return new Catalogue(remote,local,Map.copyOf(inventory),label,remoteFailure);
		},resources::close);
		submissionHandle=submission;
		workerFinished=submission.workerFinished();
		submission.completion().whenComplete((result,failure)->{
			// Diagnostics are recorded for every completion, stale ones included, counting
			// families or 0 when there is no result.
			Throwable diagnosticFailure=WorkOutcome.unwrap(failure);
			if(diagnosticFailure==null&&result!=null)diagnosticFailure=result.remoteFailure();
			ClientDiagnostics.completeWork(DiagnosticStage.MAP_CATALOGUE_LOOKUP,work,result==null?0L:result.families().size(),WorkOutcome.of(diagnosticFailure),DiagnosticFailurePoint.MAP_CATALOGUE_LOOKUP,diagnosticFailure);
			Minecraft.getInstance().execute(()->{
				// Stale if tick or close raised generation since this request, or if the gate has
				// moved to another attempt.
				if(request!=generation||closed||!gate.owns(attempt))return;
				if(!ownsFlow()){close(); return;}
				submissionHandle=null;
				loading=false;
				workResources=null;
				// Retryable when the worker failed or returned no result, or when the remote fetch
				// failed.
				boolean retryable=failure!=null||result==null||result.remoteFailure()!=null;
				if(retryable)gate.retry(attempt);else gate.stop();
				if(failure==null&&result!=null){
					localInventory=refreshLocalPending?null:new LocalInventory(result.local(),result.installed());
					// Families are replaced only on full success, so a retry keeps showing the
					// last good list and picks the cached_retrying key.
					if(!retryable)families=result.families();
					model.update(families,result.local());installed=result.installed();warning=retryable?(families.isEmpty()?"hosting.veiled.catalogue.retrying":"hosting.veiled.catalogue.cached_retrying"):result.warning();
					notifyListener();
				}else{
					warning=families.isEmpty()?"hosting.veiled.catalogue.retrying":"hosting.veiled.catalogue.cached_retrying";
					notifyListener();
				}
				// A refresh requested during the load restarts a stopped gate so that a fresh scan
				// runs.
				if(refreshLocalPending){refreshLocalPending=false;if(!gate.enabled())gate.restart();}
			});
		});
	}
	private boolean ownsFlow(){
		if(closed)return false;
		// A flow outside a room is owned only while no player is in a world.
		if(!room)return Minecraft.getInstance().player==null;
		var view=ClientRoomState.view();
		return view!=null&&view.capabilities().editSetup()&&Objects.equals(owner,ClientRoomSession.token())&&Objects.equals(epoch,view.roomEpoch());
	}
	void tick(){
		if(!ownsFlow()){close();return;}
		if(notifyPending){notifyPending=false;notifyListener();}
		// On timeout the attempt is retried, generation is raised so its completion is ignored,
		// and the submission is cancelled.
		if(gate.expired(attemptId)){
			gate.retry(attemptId);
			generation++;
			loading=false;
			var timedOut=submissionHandle;
			submissionHandle=null;
			if(timedOut!=null)timedOut.cancel();
			warning=families.isEmpty()?"hosting.veiled.catalogue.retrying":"hosting.veiled.catalogue.cached_retrying";
			notifyListener();
		}
		if(gate.due())load();
	}
	@Override
	public void close(){
		if(closed)return;
		closed=true;
		gate.stop();
		generation++;
		loading=false;
		var active=submissionHandle;
		submissionHandle=null;
		if(active!=null)active.cancel();
		if(workResources!=null)workResources.close();
		workResources=null;
		listener=()->{};
		ClientCatalogueWorkflows.remove(this);
	}
}

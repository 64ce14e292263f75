/*
 * Holds sequences keyed by id in insertion order, plus a free-form data map, and notifies
 * listeners of id changes, additions and removals. Sequence.setId keeps the map keys in step by
 * calling back into renameSequence.
 */
package ralsanex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.aprog.events.AbstractObservable;

public final class Project extends AbstractObservable<Project.Listener> {
	
	private String id;
	
	private final Map<String, Sequence> sequences;

	private final Map<String, Sequence> sequencesView;

	private final Map<Object, Object> data;
	
	public Project() {
		// The id is still null here, so the IdChangedEvent carries a null old id.
		this.setId(System.currentTimeMillis() + "");
		this.sequences = new LinkedHashMap<String, Sequence>();
		this.sequencesView = Collections.unmodifiableMap(this.sequences);
		this.data = new LinkedHashMap<Object, Object>();
	}

	public final Map<Object, Object> getData() {
		return this.data;
	}
	
	/**
	 * Returns a read-only live view, so changes must go through addSequence and renameSequence.
	 */
	public final Map<String, Sequence> getSequences() {
		return this.sequencesView;
	}
	
	public final Sequence addSequence(final String id) {
		if (this.getSequences().get(id) != null) {
			throw new IllegalArgumentException("Duplicate sequence id " + id);
		}
		
		// The sequence is first stored under its null id. setId then re-keys it through
		// renameSequence and fires its own IdChangedEvent, all before SequenceAddedEvent.
		final Sequence result = new Sequence(this);
		
		this.sequences.put(result.getId(), result);
		result.setId(id);
		
		(new SequenceAddedEvent(result)).fire();
		
		return result;
	}
	
	public final void renameSequence(final String id, final String newId) {
		// When called from Sequence.setId, the sequence already carries newId, so the setId call
		// below changes nothing. A null newId drops the sequence and fires SequenceRemovedEvent.
		final Sequence sequence = this.sequences.remove(id);
		
		if (newId != null) {
			sequence.setId(newId);
			this.sequences.put(newId, sequence);
		} else {
			(new SequenceRemovedEvent(sequence)).fire();
		}
	}
	
	public final String getId() {
		return this.id;
	}
	
	public final void setId(final String id) {
		if (!id.equals(this.getId())) {
			// Built before the assignment so that it captures the old id.
			final IdChangedEvent event = new IdChangedEvent(this.getId());
			
			this.id = id;
			
			event.fire();
		}
	}
	
	public static interface Listener {
		
		public void idChanged(IdChangedEvent event);
		
		public void sequenceAdded(SequenceAddedEvent event);
		
		public void sequenceRemoved(SequenceRemovedEvent event);
		
	}
	
	/**
	 * Each concrete event forwards itself in notifyListener to the one matching Listener method.
	 */
	public abstract class SequenceEvent extends AbstractObservable<Listener>.AbstractEvent<Project, Listener> {
		
		private final Sequence sequence;
		
		protected SequenceEvent(final Sequence sequence) {
			this.sequence = sequence;
		}
		
		public final Sequence getSequence() {
			return this.sequence;
		}
		
	}
	
	public final class IdChangedEvent extends AbstractObservable<Listener>.AbstractEvent<Project, Listener> {
		
		private final String oldId;
		
		public IdChangedEvent(final String oldId) {
			this.oldId = oldId;
		}
		
		@Override
		protected final void notifyListener(final Listener listener) {
			listener.idChanged(this);
		}
		
		public final String getOldId() {
			return this.oldId;
		}
		
	}
	
	public final class SequenceAddedEvent extends SequenceEvent {
		
		public SequenceAddedEvent(final Sequence sequence) {
			super(sequence);
		}
		
		@Override
		protected final void notifyListener(final Listener listener) {
			listener.sequenceAdded(this);
		}
		
	}
	
	public final class SequenceRemovedEvent extends SequenceEvent {
		
		public SequenceRemovedEvent(final Sequence sequence) {
			super(sequence);
		}
		
		@Override
		protected final void notifyListener(final Listener listener) {
			listener.sequenceRemoved(this);
		}
		
	}
	
}
